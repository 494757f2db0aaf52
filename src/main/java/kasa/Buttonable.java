package kasa;

import java.awt.Color;

/**
 * Something a button grid can draw: text, the key that triggers it and a background (null =
 * default). The grid fires its ActionEvent with the Buttonable as the source.
 */
public interface Buttonable
{
  String getButtonText();

  String getButtonHitkeyText();

  Color getButtonColor();
}
