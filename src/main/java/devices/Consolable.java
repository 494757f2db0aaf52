package devices;

/**
 * Receiver of the text protocol of a device operation (operator console).
 */
public interface Consolable
{
	void addText(String text);
}
