package swing;

/**
 * Príjemca priebehu dlhšej operácie (ukazovateľ priebehu).
 */
public interface TngProgressable
{
  void start(String text);

  void setMax(int max);

  void setProgress(int position);

  void end();
}
