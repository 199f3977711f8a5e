package coldfusion.tagext.net.websocket.server.proxy.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

/**
 * Test helper run in its own JVM with the classes of the built jar: starts the window as main does
 * with no arguments, then takes the steps in its arguments ("add <dir>", "remove <row>", "close")
 * through the real buttons, answering each modal dialog with Yes or OK. It prints each dialog's
 * message ("dialog: ...") and at the end each row of the list ("row: ...").
 */
public class WindowDriver
{
	public static void main(String[] args) throws Exception
	{
		// With no arguments, main opens the window. The driver then takes the frame from its
		// static field.
		WSProxyConfigurationFrame.main(new String[0]);
		WSProxyConfigurationFrame frame = WSProxyConfigurationFrame.dialog;
		// The frame's first JList holds the saved proxy rows.
		final JList list = find(frame, JList.class).get(0);
		for (int i = 0; i < args.length; i++)
		{
			if (args[i].equals("add"))
			{
				click(button(frame, "Add"));
				Window add = null;
				// Polls every 100 ms for the add dialog, with no limit on how long it waits.
				while ((add = window(WSProxyAddConfigDialog.class)) == null)
				{
					Thread.sleep(100);
				}
				for (JTextField field : find(add, JTextField.class))
				{
					// Only fields 25 columns wide get the directory argument. The other fields
					// keep what the dialog put in them.
					if (field.getColumns() == 25)
					{
						field.setText(args[++i]);
					}
				}
				click(button(add, "OK"));
				final Window dialog = add;
				settle(() -> !dialog.isShowing());
			}
			else if (args[i].equals("remove"))
			{
				// The row count is taken before the click, so the step is done once the list has
				// shrunk.
				final int rows = list.getModel().getSize();
				list.setSelectedIndex(Integer.parseInt(args[++i]));
				click(button(frame, "Remove"));
				settle(() -> list.getModel().getSize() < rows);
			}
			else if (args[i].equals("close"))
			{
				click(button(frame, "Close"));
				// If the window's Close did not end the JVM within 20 s, this prints a marker and
				// exits with 3.
				Thread.sleep(20000);
				System.out.println("still running after Close");
				System.exit(3);
			}
		}
		ListModel model = list.getModel();
		for (int row = 0; row < model.getSize(); row++)
		{
			System.out.println("row: " + model.getElementAt(row));
		}
		// An explicit exit is needed because the showing window keeps the AWT threads, and so the
		// JVM, alive.
		System.exit(0);
	}

	/** Answers the dialogs that come up until done holds with none showing. */
	private static void settle(BooleanSupplier done) throws Exception
	{
		// 600 rounds of 100 ms give each step about a minute, plus the time spent waiting for
		// dialogs to close.
		for (int wait = 0; wait < 600; wait++)
		{
			Window dialog = window(null);
			if (dialog != null)
			{
				JOptionPane pane = find(dialog, JOptionPane.class).get(0);
				System.out.println("dialog: " + pane.getMessage());
				List<JButton> buttons = find(pane, JButton.class);
				// Yes is preferred. Dialogs without Yes get their first button, such as OK.
				JButton answer = buttons.get(0);
				for (JButton button : buttons)
				{
					if (button.getText().equals("Yes"))
					{
						answer = button;
					}
				}
				click(answer);
				// Waits for the dialog to close so the same dialog is not printed and answered
				// twice.
				while (dialog.isShowing())
				{
					Thread.sleep(100);
				}
			}
			else if (done.getAsBoolean())
			{
				return;
			}
			Thread.sleep(100);
		}
		throw new IllegalStateException("the window did not finish the step");
	}

	/** The showing window of this class, or with null a showing window that holds a JOptionPane. */
	private static Window window(Class<?> type)
	{
		for (Window window : Window.getWindows())
		{
			if (window.isShowing() && (type == null ? !find(window, JOptionPane.class).isEmpty() : type.isInstance(window)))
			{
				return window;
			}
		}
		return null;
	}

	private static JButton button(Container container, String text)
	{
		for (JButton button : find(container, JButton.class))
		{
			if (text.equals(button.getText()))
			{
				return button;
			}
		}
		throw new IllegalStateException("no button " + text);
	}

	private static void click(JButton button)
	{
		// The click runs later on the event thread, so a modal dialog it opens does not block the
		// driver.
		SwingUtilities.invokeLater(button::doClick);
	}

	/**
	 * Searches depth first through nested containers, in the order the components were added.
	 */
	private static <T> List<T> find(Container container, Class<T> type)
	{
		List<T> found = new ArrayList<T>();
		for (Component component : container.getComponents())
		{
			if (type.isInstance(component))
			{
				found.add(type.cast(component));
			}
			if (component instanceof Container)
			{
				found.addAll(find((Container) component, type));
			}
		}
		return found;
	}
}
