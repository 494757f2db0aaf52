package swing;

/**
 * A window for touch control (e.g. an on-screen keyboard):
 * its activation does not hide the dialog that opened it.
 */
public interface TngTouchable
{
}
