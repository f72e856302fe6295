package app.sales;

import java.awt.EventQueue;

import javax.swing.JLabel;
import javax.swing.Timer;

/**
 * Label that applies text from other threads after 200 ms, keeping only the latest value.
 */
public class DelayedLabel extends JLabel
{
	private String pendingText;
	
	private final Timer delayTimer = new Timer(200, e -> { applyPendingText();	});

	public DelayedLabel() { this(""); }

	
	public DelayedLabel(String text)
	{
		super(text);
		delayTimer.setRepeats(false);
	}

	@Override public void setText(String text)
	{
		// The timer is still null while the JLabel constructor sets the initial text, which is
		// applied at once on any thread
		if (EventQueue.isDispatchThread() || delayTimer == null) 
		{
			if (delayTimer != null) delayTimer.stop();
			synchronized(this)
			{
				pendingText = null;
			}
			super.setText(text);
		}
		else 
		{
			if (text == null) text = "";
			synchronized(this)
			{
				// Starts the timer only for the first pending value; later calls just replace the
				// text.
				if (pendingText == null) delayTimer.start();
				pendingText = text;
			}
		}
	}
	
	/**
	 * Runs on the event thread from the timer.
	 */
	private synchronized void applyPendingText()
	{
		super.setText(pendingText);
		pendingText = null;
	}
}
