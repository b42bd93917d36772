/*
 * Shows a form with the balance message and a single ВЫХОД command. The form is its own command
 * listener, and pressing ВЫХОД asks the Midlet to exit through exitmidlet.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

// Класс формы о нехватке баллов
public final class LowBalanceForm extends Form implements CommandListener {

	// Main class (Midlet)
	private Midlet midlet = null;

	// Описание комманд в LowBalanceForm
	private Command exitCommand = new Command("ВЫХОД", Command.EXIT, 1);

	public LowBalanceForm(Midlet midlet) {
		super("Мало баллов!");
		this.midlet = midlet;
		super.append("Ваш баланс меньше 2, играть нельзя!");
		super.addCommand(exitCommand);
		super.setCommandListener(this);
	}

	// кнопка ВЫХОД
	public final void commandAction(Command command, Displayable displayable) {
		// Commands are compared by identity, so only this form's own exitCommand triggers the
		// exit; any other command is ignored.
		if (command == exitCommand) {
			midlet.exitmidlet();
		}
	}
}
