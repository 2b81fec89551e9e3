/*
 * Holds one record as thirteen text columns plus an integer flags value, and converts it to and
 * from a single line of tab-terminated columns. toLine writes the columns in the same order that
 * parseLine assigns them by counting tabs. A record built with an owner can update that owner's
 * timestamp through applyOwner.
 */
package quarivia;

public class TabRecord {
	public String title = "Unknown";
	public String subtitle = "";
	public String address = "";
	public String host = "";
	public String status = "";
	public String detail = "";
	public String created = "";
	public String modified = "";
	public String tag = "";
	public String date = "";
	public String extra = "";
	public String note = "";
	public String location = "";

	/**
	 * Fourteenth column; it is written with PhoneCore.intToStr and read back with PhoneCore.toInt.
	 */
	int flags = 0;

	public static final int FIELD_TITLE = 1;
	public static final int FIELD_SUBTITLE = 2;
	public static final int FIELD_ADDRESS = 3;
	public static final int FIELD_HOST = 4;
	public static final int FIELD_STATUS = 5;
	public static final int FIELD_DETAIL = 6;
	public static final int FIELD_CREATED = 7;
	public static final int FIELD_MODIFIED = 8;
	public static final int FIELD_TAG = 9;
	public static final int FIELD_DATE = 10;
	public static final int FIELD_EXTRA = 11;
	public static final int FIELD_NOTE = 12;
	public static final int FIELD_LOCATION = 13;
	public static final int FIELD_FLAGS = 14;
	public static final int FIELD_SPARE = 15;
	public static final int FIELD_SPARE_LAST = 16;

	PhoneCore owner = null;

	/**
	 * The result of parseLine is ignored here, so any column the line does not reach keeps its
	 * default value.
	 */
	public TabRecord(String line) {
		parseLine(line);
	}

	public TabRecord(PhoneCore owner) {
		this.owner = owner;
	}

	public String toLine() {
		StringBuilder line = new StringBuilder();
		line.append(title);
		line.append('\t');
		line.append(subtitle);
		line.append('\t');
		line.append(address);
		line.append('\t');
		line.append(host);
		line.append('\t');
		line.append(status);
		line.append('\t');
		line.append(detail);
		line.append('\t');
		line.append(created);
		line.append('\t');
		line.append(modified);
		line.append('\t');
		line.append(tag);
		line.append('\t');
		line.append(date);
		line.append('\t');
		line.append(extra);
		line.append('\t');
		line.append(note);
		line.append('\t');
		line.append(location);
		line.append('\t');
		// The tab after flags terminates the last column, which parseLine needs because a column
		// is stored only when its closing tab is seen.
		line.append(PhoneCore.intToStr(flags));
		line.append('\t');
		return line.toString();
	}

	// Reads tab-terminated columns; the result is true once the third column was read.
	public boolean parseLine(String line) {
		boolean ok = false;
		// A line of two characters cannot hold three tabs, so the third column could never be
		// complete.
		if (line.length() < 3) {
			return false;
		}
		int delimiterCount = 0;
		StringBuilder token = new StringBuilder();
		for (int i = 0; i < line.length(); i++) {
			if (line.charAt(i) == '\t') {
				delimiterCount++;
				// A fifteenth tab stops parsing at once; ok is already true by then, because the
				// third tab came earlier.
				if (delimiterCount > 14) {
					return ok;
				}
				switch (delimiterCount) {
				case FIELD_TITLE:
					title = token.toString();
					break;
				case FIELD_SUBTITLE:
					subtitle = token.toString();
					break;
				case FIELD_ADDRESS:
					address = token.toString();
					// For example, "A\tB\t" sets title and subtitle but returns false.
					ok = true;
					break;
				case FIELD_HOST:
					host = token.toString();
					break;
				case FIELD_STATUS:
					status = token.toString();
					break;
				case FIELD_DETAIL:
					detail = token.toString();
					break;
				case FIELD_CREATED:
					created = token.toString();
					break;
				case FIELD_MODIFIED:
					modified = token.toString();
					break;
				case FIELD_TAG:
					tag = token.toString();
					break;
				case FIELD_DATE:
					date = token.toString();
					break;
				case FIELD_EXTRA:
					extra = token.toString();
					break;
				case FIELD_NOTE:
					note = token.toString();
					break;
				case FIELD_LOCATION:
					location = token.toString();
					break;
				case FIELD_FLAGS:
					flags = PhoneCore.toInt(token.toString());
					break;
				default:
					break;
				}
				// Clears the token so the next column starts empty.
				token.setLength(0);
			} else {
				token.append(line.charAt(i));
			}
		}
		// Text after the last tab is dropped; for "A\tB\tC", address stays "" and the result is
		// false.
		return ok;
	}

	/**
	 * Records built from a line have no owner, so this does nothing for them.
	 */
	void applyOwner() {
		if (owner != null) {
			owner.lastStamp = PhoneCore.now();
		}
	}
}
