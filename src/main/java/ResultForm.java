/*
 * Shows the outcome of one guess and reports it to the site. The constructor titles the form with
 * the static message set by the game canvas, shows a placeholder status and starts a background
 * thread running run(). run() sends the outcome, login, hashed password and current balance as
 * request headers to the site's online.php, then replaces the form content with the server's reply
 * or an error status. OK returns the player to a new game canvas.
 */
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

// Класс формы с результатом хода
public final class ResultForm extends Form implements Runnable, CommandListener {

	// Main class (Midlet)
	private Midlet midlet = null;

	// Диалог для показа пользователю
	public static String message = "";

	// Ответ сервера
	private String score = "";

	// Текст состояния обновления баланса
	private String status = "обновления...";

	// Описание комманд в ResultForm
	private Command okCommand = new Command("OK", Command.SCREEN, 1);

	public ResultForm(Midlet midlet) {
		super(message);
		this.midlet = midlet;
		super.append(status);
		super.addCommand(okCommand);
		super.setCommandListener(this);
		new Thread(this).start(); // стартуем процесс
	}

	public final void run() {

		// The header is "yes" only when message is the win text; any other message, including the
		// loss text, sends "no_1".
		String result = "no_1";
		if (message.equals("Вы угадали!"))
			result = "yes";

		// The password is hashed twice: MD5 of the raw bytes, then MD5 of that digest's hex
		// string, the same as Midlet computes at login.
		MD5 md5 = new MD5(Midlet.pass.getBytes());
		md5.hash(MD5.toHex(md5.getHash()).getBytes());
		// итоговая строка пароля
		String passHash = MD5.toHex(md5.getHash());

		HttpConnection c = null;
		InputStream dis = null;

	
			try {
				// открываем соединение
				c = (HttpConnection) Connector.open("http://" + Midlet.sait + "/nap/online.php",
										Connector.READ_WRITE, true);
				c.setRequestProperty("X-Nap-Version", result);
				c.setRequestProperty("X-Nap-Login", Midlet.login);
				c.setRequestProperty("X-Nap-Pass", passHash);
				c.setRequestProperty("X-Nap-Ball", Integer.toString(Midlet.ball));

				// читает ответ сервера
				int responseCode = c.getResponseCode();
				if (responseCode == HttpConnection.HTTP_OK) {
					dis = c.openInputStream();

					InputStreamReader reader = new InputStreamReader(dis, "UTF-8");
					int reqInt;
					score = "";
					while ((reqInt = reader.read()) != -1) {
						score += (char) reqInt;
					}
				} else {
					status = "Ошибка подключения!";
				}
			} catch (Exception x) {
				status = "Ошибка подключения!";
			} finally {
				try {
					if (dis != null)
						dis.close();
					if (c != null)
						c.close();
				} catch (Exception ex1) {
					status = "Ошибка подключения!";
				}
			}
			// выводим ответ сервера
			{

				super.deleteAll(); // очищам форму
				// An empty reply falls back to status, which stays "обновления..." when HTTP
				// succeeded but sent no body.
				super.append(score.length() > 0 ? score : status); // выводим ответ или ошибку
				super.addCommand(okCommand);
				super.setCommandListener(this);
			}

		}
	// кнопки ОК
	public final void commandAction(Command command, Displayable displayable) {
		if (command == okCommand) {
			// Clearing midlet.yes drops the reference to this form before nap() shows a fresh
			// canvas.
			midlet.yes = null; // обнулим
			midlet.nap();
			System.gc();
		}

	}

}
