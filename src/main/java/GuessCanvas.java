import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Класс используемый для канваса
public final class GuessCanvas extends Canvas {

	// Main class (Midlet)
	private Midlet midlet = null;

	// Случайные числа
	private Random random = new Random();

	public GuessCanvas(Midlet midlet) {
		this.setFullScreenMode(true); // полный экран.
		this.midlet = midlet;
	}

	// окрашивание нашего Canvas
	protected final void paint(Graphics g) {

		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
		g.setColor(128, 134, 234);
		g.fillRect(0, 0, 240, 320); // фон
		g.setColor(0, 255, 0);
		g.drawString("Ваш баланс: " + Midlet.ball, 120, 10,
				Graphics.TOP | Graphics.HCENTER);

		// отображение напёрстков
		for (int i = 45; i < 195; i += 50) {
			g.drawImage(Midlet.img, i, 100, Graphics.TOP | Graphics.LEFT);
		}
		// клавиша и надпись для пояснения
		g.drawString("Клавиша:", 120, 200, Graphics.TOP | Graphics.HCENTER);
		g.drawString("1, < - первый напёрсток.", 120, 220, Graphics.TOP | Graphics.HCENTER);
		g.drawString("2, ^ - второй напёрсток.", 120, 240, Graphics.TOP | Graphics.HCENTER);
		g.drawString("3, > - третий напёрсток.", 120, 260, Graphics.TOP | Graphics.HCENTER);
	}

	protected final void keyPressed(int keyCode) {

		// если баллов не меньше 2, то игра разрешена
		if (Midlet.ball >= 2) {

			int rand = random.nextInt(3) + 1;
			// проверяем какая нажата клавиша
			// и совпадает ли она с числом в rand от 1 до 3.
			// коды -3, -1, -4 - клавиши "<, ^, >"
			
			if (keyCode == Canvas.KEY_NUM1 || keyCode == -3) {
				if (rand == 1) {
					Midlet.ball += 5;
					ResultForm.message = "Вы угадали!";// диалог об
														// победе!
					midlet.yes();
				}
			}

			// клавиша 2 или "^"
			else if (keyCode == Canvas.KEY_NUM2 || keyCode == -1) {
				if (rand == 2) {
					Midlet.ball += 5;
					ResultForm.message = "Вы угадали!";
					midlet.yes();
				}
			}

			// клавиша 3 или ">"
			else if (keyCode == Canvas.KEY_NUM3 || keyCode == -4) {
				if (rand == 3) {
					Midlet.ball +=5;
					ResultForm.message = "Вы угадали!";
					midlet.yes();
				}
			}

			if ((keyCode == Canvas.KEY_NUM1 || keyCode == -3) && rand != 1
					|| (keyCode == Canvas.KEY_NUM2 || keyCode == -1) && rand != 2
					|| (keyCode == Canvas.KEY_NUM3 || keyCode == -4) && rand != 3) {
				Midlet.ball -= 2;
				ResultForm.message = "Вы не угадали!";// диалог об
															// проигрыше!
				midlet.yes();
			}

		} else { // если баллов меньше 2, то выводим сообщение о
					// нехватке баллов!
			midlet.no();
			}
	}
}
