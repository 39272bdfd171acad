package app.ui;

import java.util.TimerTask;

/**
 * Calls owner.onTimer with a fixed argument, 0 by default, when the timer fires.
 */
public final class DelayedCallTask extends TimerTask
{
    private ItemSelectionListener owner;
    private int argument = 0;

    public DelayedCallTask (final ItemSelectionListener owner)
    {
	this(owner, 0);
    }

    public DelayedCallTask (final ItemSelectionListener owner, final int argument)
    {
	this.owner = owner;
	this.argument = argument;
    }

    @Override
    public final void run()
    {
	owner.onTimer(argument);
    }
}
