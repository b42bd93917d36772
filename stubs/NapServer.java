// Заглушка сайта: простая замена nap/online.php игрового сервера, не сам сайт.
// Запуск из корня проекта: java stubs/NapServer.java PORT
// Игроки берутся из stubs/users.txt (логин пароль баланс ban|ok), баланс хранится в памяти.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public class NapServer {

	static final Map<String, String[]> users = new HashMap<>();

	static String md5(String s) throws Exception {
		byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
		return String.format("%032x", new BigInteger(1, d));
	}

	static String answer(HttpExchange x) throws Exception {
		String[] u = users.get(x.getRequestHeaders().getFirst("X-Nap-Login"));
		if (u == null)
			return "3"; // неверный логин
		if (!md5(md5(u[1])).equals(x.getRequestHeaders().getFirst("X-Nap-Pass")))
			return "2"; // неверный пароль
		if (u[3].equals("ban"))
			return "5"; // бан
		String version = x.getRequestHeaders().getFirst("X-Nap-Version");
		if ("yes".equals(version) || "no_1".equals(version)) {
			u[2] = Integer.toString(Integer.parseInt(x.getRequestHeaders().getFirst("X-Nap-Ball")));
			return "Баланс на сайте: " + u[2];
		}
		return u[2];
	}

	public static void main(String[] args) throws Exception {
		for (String line : Files.readAllLines(Paths.get("stubs/users.txt"))) {
			String[] u = line.trim().split("\\s+");
			if (u.length == 4)
				users.put(u[0], u);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/nap/online.php", x -> {
			byte[] body;
			try {
				synchronized (users) {
					body = answer(x).getBytes(StandardCharsets.UTF_8);
				}
				x.sendResponseHeaders(200, body.length);
			} catch (Exception e) {
				body = new byte[0];
				x.sendResponseHeaders(500, -1);
			}
			x.getResponseBody().write(body);
			x.close();
		});
		server.start();
		System.out.println("NapServer: http://127.0.0.1:" + args[0] + "/nap/online.php");
	}
}
