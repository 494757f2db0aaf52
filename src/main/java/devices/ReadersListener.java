package devices;

/**
 * Receiver of the codes read by Readers: type 0 = barcode, 1 = chip card, 2 = RFID card.
 */
public interface ReadersListener
{
  void codeReaded(Object device, String code, int type);
}
