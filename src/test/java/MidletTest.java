/*
 * Runs the Midlet headless in MicroEmulator against a local stub of the game site, started as a
 * separate java process, and drives it as a player would. start brings up the site and the
 * emulator once per class, and restart resets the Midlet's statics and reopens the login form
 * before each test. Tests move between screens with login and shown, and read them with command,
 * text and answer. The last field is shared: shown accepts only a screen different from the one it
 * returned before.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

// Игра в MicroEmulator (без экрана) против заглушки сайта из stubs/
public class MidletTest {

	static Process site;
	static String sait, deadSait;
	static Midlet midlet;
	static Displayable last; // экран, уже найденный тестом

	@BeforeClass
	public static void start() throws Exception {
		// The stub listens on sait while nothing listens on deadSait, so connecting there fails.
		sait = "127.0.0.1:" + freePort();
		deadSait = "127.0.0.1:" + freePort();
		site = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/NapServer.java", sait.substring(10)).redirectErrorStream(true).start();
		// readLine blocks until the stub prints its address after server.start, so the emulator
		// never queries a site that is not yet listening.
		new BufferedReader(new InputStreamReader(site.getInputStream())).readLine(); // сайт запущен
		// The system class loader lets the cast to Midlet below see the same class whose static
		// fields the tests read and reset.
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
				"--device", "org/microemu/device/large/device.xml", "Midlet" });
		midlet = (Midlet) MIDletBridge.getCurrentMIDlet();
	}

	@AfterClass
	public static void stop() {
		site.destroy();
	}

	static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	// новый запуск: статические поля как в новой VM
	@Before
	public void restart() throws Exception {
		Midlet.login = Midlet.pass = Midlet.sait = Midlet.answer = "";
		Midlet.ball = 0;
		midlet.startApp();
		shown("Введите логин, пароль, сайт!");
	}

	// ждём, пока новый экран с таким заголовком (null - игра) не станет текущим
	static Displayable shown(String title) throws Exception {
		// Polls up to 200 times at 50 ms, about 10 seconds, then fails the test. A null title
		// matches any GuessCanvas, and a screen equal to last is skipped even if its title
		// matches.
		for (int i = 0; i < 200; i++) {
			Displayable d = midlet.disp.getCurrent();
			if (d != last && (title == null ? d instanceof GuessCanvas : d != null && title.equals(d.getTitle())))
				return last = d;
			Thread.sleep(50);
		}
		fail("нет экрана " + title);
		return null;
	}

	// команда экрана, как её видит телефон
	static Command command(Displayable d, String label) throws Exception {
		// getCommands is not public, so reflection reads the screen's command Vector; because a
		// missing label fails the test, calling this also asserts that the command exists.
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		for (Object c : (Vector<?>) m.invoke(d))
			if (((Command) c).getLabel().equals(label))
				return (Command) c;
		fail("нет команды " + label);
		return null;
	}

	static String text(Displayable d) {
		return ((StringItem) ((Form) d).get(0)).getText();
	}

	// ответ сайта на ход, когда ResultForm его дождётся
	static String answer(Displayable result) throws Exception {
		// Gives up after about 10 seconds and returns whatever text is shown, so a reply that
		// never comes fails as a mismatch against "обновления...".
		for (int i = 0; i < 200 && text(result).equals("обновления..."); i++)
			Thread.sleep(50);
		return text(result);
	}

	// игрок заполняет форму входа и жмёт ДАЛЕЕ; ждём экран с заголовком title
	static Displayable login(String login, String pass, String sait, String title) throws Exception {
		// Fields are filled by index 0, 1 and 2, and ДАЛЕЕ is passed straight to the Midlet's
		// commandAction instead of a key press.
		Form f = (Form) midlet.disp.getCurrent();
		((TextField) f.get(0)).setString(login);
		((TextField) f.get(1)).setString(pass);
		((TextField) f.get(2)).setString(sait);
		midlet.commandAction(command(f, "ДАЛЕЕ"), f);
		return shown(title);
	}

	@Test
	public void startShowsLoginForm() throws Exception {
		Form f = (Form) midlet.disp.getCurrent();
		assertEquals(3, f.size());
		assertEquals("Введите логин:", f.get(0).getLabel());
		assertEquals(TextField.PASSWORD, ((TextField) f.get(1)).getConstraints() & TextField.PASSWORD);
		assertEquals("Ссылка на ваш сайт:", f.get(2).getLabel());
		command(f, "ДАЛЕЕ");
		command(f, "ВЫХОД");
		assertNotNull(Midlet.img);
	}

	@Test
	public void loginOpensGameWithSiteBalance() throws Exception {
		login("ivan", "qwerty", sait, null);
		assertEquals(100, Midlet.ball);
		// сайт отвечает, только когда ДАЛЕЕ уже вернулось: запрос не держит экран
		final ServerSocket slow = new ServerSocket(0);
		final CountDownLatch back = new CountDownLatch(1);
		new Thread(() -> {
			try (Socket s = slow.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
				// Headers are read up to the blank line that ends the request. The reply then
				// waits up to 3 seconds for the latch, sending body 42 if it was released and a
				// 500 otherwise.
				while (!in.readLine().isEmpty())
					;
				s.getOutputStream().write((back.await(3, TimeUnit.SECONDS) ? "HTTP/1.0 200 OK\r\n\r\n42"
						: "HTTP/1.0 500 Error\r\n\r\n").getBytes());
			} catch (Exception x) {
			}
		}).start();
		restart();
		// Seeing the loading screen means ДАЛЕЕ returned while the site was still holding its
		// reply. Only then is the latch released, so a ball of 42 proves the balance arrived later
		// in the background.
		login("ivan", "qwerty", "127.0.0.1:" + slow.getLocalPort(), "Загрузка баланса!");
		back.countDown();
		shown(null);
		assertEquals(42, Midlet.ball);
		slow.close();
	}

	@Test
	public void loginErrors() throws Exception {
		String[][] cases = { { "ivan", "qwerty", deadSait, "Ошибка подключения!" },
				{ "ivan", "wrong", sait, "Неверный пароль!" }, { "nobody", "qwerty", sait, "Неверный логин!" },
				{ "vasya", "secret", sait, "Бан на сайте!" } };
		for (int i = 0; i < cases.length; i++) {
			restart();
			Displayable error = login(cases[i][0], cases[i][1], cases[i][2], "Ошибка!");
			assertEquals(cases[i][3], text(error));
			command(error, "ВЫХОД");
		}
	}

	@Test
	public void moveChangesAndReportsBalance() throws Exception {
		GuessCanvas game = (GuessCanvas) login("masha", "12345", sait, null);
		// напёрстки видны на синем фоне
		Image screen = Image.createImage(240, 320);
		// Paints into an off-screen 240 by 320 image and samples x = 65, 115 and 165 on row 130,
		// masking off alpha before comparing.
		game.paint(screen.getGraphics());
		int[] px = new int[1];
		for (int x = 65; x < 195; x += 50) {
			screen.getRGB(px, 0, 1, x, 130, 1, 1);
			assertEquals(0xDC3C28, px[0] & 0xFFFFFF);
		}
		game.keyPressed(Canvas.KEY_NUM2);
		// The guess outcome is not controlled, so a balance of 35 is taken as a win and any other
		// balance must be 28.
		boolean won = Midlet.ball == 35;
		assertEquals(won ? 35 : 28, Midlet.ball);
		Displayable result = shown(won ? "Вы угадали!" : "Вы не угадали!");
		assertEquals("Баланс на сайте: " + Midlet.ball, answer(result));
		((ResultForm) result).commandAction(command(result, "OK"), result);
		game = (GuessCanvas) shown(null);
		// сайт пропал: ход показывает ошибку
		Midlet.sait = deadSait;
		game.keyPressed(Canvas.KEY_NUM1);
		result = shown(ResultForm.message);
		assertEquals("Ошибка подключения!", answer(result));
	}

	@Test
	public void tooFewPointsShowsForm() throws Exception {
		GuessCanvas game = (GuessCanvas) login("petr", "pass", sait, null);
		game.keyPressed(Canvas.KEY_NUM1);
		command(shown("Мало баллов!"), "ВЫХОД");
		assertEquals(1, Midlet.ball);
	}

	@Test
	public void exitRemembersLogin() throws Exception {
		Displayable error = login("ivan", "wrong", sait, "Ошибка!");
		// Exit goes through the Midlet's commandAction, and the instance that initMIDlet starts
		// must show the values entered before exit, including the rejected password.
		midlet.commandAction(command(error, "ВЫХОД"), error);
		// эмулятор запускает MIDlet заново, в полях - записи из рекорд стора
		Midlet.login = Midlet.pass = Midlet.sait = "";
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		midlet = (Midlet) MIDletBridge.getCurrentMIDlet();
		Form f = (Form) shown("Введите логин, пароль, сайт!");
		assertEquals("ivan", ((TextField) f.get(0)).getString());
		assertEquals("wrong", ((TextField) f.get(1)).getString());
		assertEquals(sait, ((TextField) f.get(2)).getString());
	}
}
