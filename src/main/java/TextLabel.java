/**
 * Pairs a text string with a visibility flag that starts true.
 */
public class TextLabel
{
	public String text;
	public boolean visible;


	public TextLabel(String text)
	{
		this.text = text;
		this.visible = true;
	}
}
