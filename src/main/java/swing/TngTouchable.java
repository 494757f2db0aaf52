package swing;

/**
 * Okno pre dotykové ovládanie (napr. klávesnica na obrazovke):
 * jeho aktivácia nezakryje dialóg, ktorý ho otvoril.
 */
public interface TngTouchable
{
}
