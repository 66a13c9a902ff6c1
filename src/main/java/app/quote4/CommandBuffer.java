package app.quote4;

/**
 * Text of one streaming command: the first field as is, every further field or number after a
 * comma, single characters as given. Example: appendFirst("-1"), appendField("1"), appendInt(2),
 * appendChar('\n') gives "-1,1,2\n".
 */
public class CommandBuffer {

	private final StringBuilder sb = new StringBuilder();

	public void appendFirst(String s) {
		sb.append(s);
	}

	public void appendField(String s) {
		sb.append(',').append(s);
	}

	public void appendInt(int i) {
		sb.append(',').append(i);
	}

	public void appendChar(char c) {
		sb.append(c);
	}

	@Override
	public String toString() {
		return sb.toString();
	}
}
