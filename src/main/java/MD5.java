import java.security.MessageDigest;

// Класс для хеширования пароля (MD5)
public final class MD5 {

	// хеш последних данных (16 байт)
	private byte[] hash;

	public MD5(byte[] data) {
		hash(data);
	}

	// хешируем новые данные вместо старых
	public final void hash(byte[] data) {
		try {
			hash = MessageDigest.getInstance("MD5").digest(data);
		} catch (Exception x) {
			x.printStackTrace();
		}
	}

	// хеш в байтах
	public final byte[] getHash() {
		return hash;
	}

	// байты в строку hex (строчные буквы)
	public static String toHex(byte[] data) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < data.length; i++) {
			sb.append(Integer.toHexString((data[i] >> 4) & 0xF));
			sb.append(Integer.toHexString(data[i] & 0xF));
		}
		return sb.toString();
	}
}
