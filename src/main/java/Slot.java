/**
 * Wraps one private object reference, initially null, with an empty constructor.
 */
public class Slot
{
	private Object value = null;


	public Slot()
	{
	}

}
