import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Midlet extends MIDlet implements CommandListener {

	private Form form;

	// поля для ввода логина, пароля и сайта
	private TextField loginField, passField, siteField;

	// Описание комманд
	private Command nextCommand = new Command("ДАЛЕЕ", Command.SCREEN, 2);
	private Command exitCommand = new Command("ВЫХОД", Command.EXIT, 1);

	// Логин, пароль, сайт
	public static String login = "";
	public static String pass = "";
	public static String sait = "";

	// результат запроса для проверки ника и пароля
	public static String answer = "";

	// баланс
	public static int ball = 0;

	// изображение напёрстков
	public static Image img = null;

	// Объект Canvas (для игры!)
	public GuessCanvas nap = null;

	// объект Form (результат хода)
	public ResultForm yes = null;

	// объект Form (нехватка баллов)
	public LowBalanceForm no = null;

	// MIDP экран (Display), отображаемый на экране телефона.
	public Display disp = Display.getDisplay(this);

	public void startApp() {
		try {
			try { // пытаемся получить доступ к нашей БД

				RecordStore rs = null; // Описание переменной для рецорд стора.

				// создаем рецорд стор
				rs = RecordStore.openRecordStore("JohnCMS_ROM", true);

				try {
					if (rs.getNumRecords() != 0) { // если записей не 0
						// выбираем и читаем записи
						byte[] raw = rs.getRecord(1);
						if (raw != null) {
							ByteArrayInputStream bais = new ByteArrayInputStream(
									raw);
							DataInputStream dis = new DataInputStream(bais);
							// читаем ник/пароль/сайт
							// производим запись в переменные
							// метод readUTF = читаем строку
							login = dis.readUTF();
							pass = dis.readUTF();
							sait = dis.readUTF();

							dis.close(); // закрываем поток ввода
						}
					}
				} finally {
					rs.closeRecordStore(); // закрываем рецорд стор
				}
			} catch (RecordStoreException rse) {
				rse.printStackTrace(); // информация об ошибке
			}
			System.gc(); // сборщик мусора
			// загружаем картинку
			img = Image.createImage("/1.png"); // путь к картинке!
		} catch (IOException e) {
			// информация об ошибке
			e.printStackTrace();
		}
		// Создание Формы
		form = new Form("Введите логин, пароль, сайт!");

		// Создание полей для ввода
		loginField = new TextField("Введите логин:", login, 25,
				TextField.ANY);
		passField = new TextField("Введите пароль:", pass, 20, TextField.PASSWORD);
		siteField = new TextField("Ссылка на ваш сайт:", sait, 40,
				TextField.ANY);

		loginField.setString(login);
		passField.setString(pass);
		siteField.setString(sait);

		form.append(loginField); // вывод
		form.append(passField);
		form.append(siteField);
		
		form.addCommand(nextCommand);
		form.addCommand(exitCommand);
		form.setCommandListener(this); // будет обрабатывать комманды form
		
		// отображаем на экране
		disp.setCurrent(form);

	}

	public void pauseApp() { 	}

	public void destroyApp(boolean unconditional) {
		try {
			try { // пытаемся получить доступ к нашей БД
				RecordStore rs = null; // Описание переменной для рецорд стора.

				// создаем рецорд стор
				rs = RecordStore.openRecordStore("JohnCMS_ROM", true);

				// создаем поток для вывода данных в рецорд стор
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);

				// производим запись в нашу базу логина, пароля вводимого юзером
				// метод writeUTF = записываем строку
				dos.writeUTF(login);
				dos.writeUTF(pass);
				dos.writeUTF(sait);

				// записываем полученные данные в массив байт
				byte[] taskRecord = baos.toByteArray();

				// если записей нет, то добавляем новую, а если есть, то перезаписываем
				// старую
				if (rs.getNumRecords() == 0) {
					rs.addRecord(taskRecord, 0, taskRecord.length); 

				} else {
					// перезаписываем имеющуюся запись
					rs.setRecord(1, taskRecord, 0, taskRecord.length); 
				}
				// очищаем поток вывода и закрываем рецорд стор и поток вывода
				dos.flush();
				dos.close();
				if (rs != null) {
					rs.closeRecordStore(); // закрываем рецорд стор
				}
			} catch (RecordStoreException rse) {
				rse.printStackTrace(); // выводы и инфа об ошибке
			}
			System.gc(); // сборщик мусора
		} catch (IOException e) { e.printStackTrace();
		}
	}

	// Выход из MIDlet
	public void exitmidlet() {
		destroyApp(true);
		notifyDestroyed();
	}
	 // Игровая форма
	public void nap() {

		nap = new GuessCanvas(this);
		Display.getDisplay(this).setCurrent(nap);

	}

	
	// форма с результатом хода
	public void yes() {
		yes = new ResultForm(this);
		Display.getDisplay(this).setCurrent(yes);
	}
	// форма о нехватке баллов
	public void no() {
		no = new LowBalanceForm(this);
		Display.getDisplay(this).setCurrent(no);
	}
		// обработка комманд
	public void commandAction(Command command, Displayable displayable) {
		// нажата кнопка ДАЛЕЕ
		if (command == nextCommand) {
			// сохраняем введённые строки
			login = loginField.getString();
			pass = passField.getString();
			sait = siteField.getString();

			form = new Form("Загрузка баланса!");
			form.append("загрузка...");
			// отображаем на экране
			disp.setCurrent(form);

			// запрос к сайту идёт в своём потоке, экран не замирает
			new Thread() {
				public void run() {
					// преобразование пароля
					MD5 md5 = new MD5(pass.getBytes());
					md5.hash(MD5.toHex(md5.getHash()).getBytes());
					// итоговая строка пароля
					String passHash = MD5.toHex(md5.getHash());

					HttpConnection c = null;
					InputStream is = null; // сюда будем считывать данные ответа со
											// страницы сайта

						try {
							// открываем соединение и задаём заголовки
							c = (HttpConnection) Connector.open( "http://"
									+ sait + "/nap/online.php", Connector.READ_WRITE,
									true);
					
							c.setRequestProperty("X-Nap-Version", "no");
							c.setRequestProperty("X-Nap-Login", login);
							c.setRequestProperty("X-Nap-Pass", passHash);

							// читает ответ сервера
							int iRc = c.getResponseCode();

							if (iRc == HttpConnection.HTTP_OK) {
								is = c.openInputStream();
								// записываем данные
								int reqInt;
								answer = "";
								while ((reqInt = is.read()) != -1) {
									answer +=  (char) reqInt;
								}
							} else {
								form = new Form("Ошибка!");
								form.append("Ошибка подключения!");
								form.addCommand(exitCommand);
								form.setCommandListener(Midlet.this);
								disp.setCurrent(form);
							}
						} catch (Exception x) {
							form = new Form("Ошибка!");
							form.append("Ошибка подключения!");
							form.addCommand(exitCommand);
							form.setCommandListener(Midlet.this);
							disp.setCurrent(form);
						}
						// закрываем всё открытое и разбираем ответ сервера
						// или выводим ошибки
						finally {
							try {
								if (is != null)
									is.close();
								if (c != null)
									c.close();

								if (answer.equals("2")) {
									form = new Form("Ошибка!");
									form.append("Неверный пароль!");
									form.addCommand(exitCommand);
									form.setCommandListener(Midlet.this);
									disp.setCurrent(form);

								} else  if (answer.equals("3")) {
									form = new Form("Ошибка!");
									form.append("Неверный логин!");
									form.addCommand(exitCommand);
									form.setCommandListener(Midlet.this);
									disp.setCurrent(form);

								} else if (answer.equals("5")) {
									form = new Form("Ошибка!");
									form.append("Бан на сайте!");
									form.addCommand(exitCommand);
									form.setCommandListener(Midlet.this);
									disp.setCurrent(form);

								} else {
								// запись баланса
									ball = Integer.parseInt(answer);
									// переходим к следующей форме
									nap();
							}
						} catch (Exception e) {
								// информация об ошибке
							e.printStackTrace();// вывод
							form = new Form("Ошибка!");
							form.append("Ошибка подключения!");
							form.addCommand(exitCommand);
							form.setCommandListener(Midlet.this);
							disp.setCurrent(form);
							}
						}
				}
			}.start();
			}

			// выход
		if (command == exitCommand) {
				exitmidlet();
		}

	}
}
