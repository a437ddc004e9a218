/*
 * Runs the same stop sequence as StopServiceCommand with a null notify callback.
 */
package tcp;

public class StopServiceAndExitCommand extends StopServiceCommand
{

	public StopServiceAndExitCommand()
	{
		super(null);
	}
	
}
