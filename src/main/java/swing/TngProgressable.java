package swing;

/**
 * Receiver of the progress of a longer operation (a progress bar).
 */
public interface TngProgressable
{
  void start(String text);

  void setMax(int max);

  void setProgress(int position);

  void end();
}
