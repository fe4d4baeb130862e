import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages_zh extends ResourceBundle {
	private static final Object[] table;

	/**
	 * Even cells hold the English source key and the following odd cell holds its Chinese text.
	 * Each key must sit in the slot that lookup's probe sequence reaches, so an entry cannot be
	 * moved to another index by hand.
	 */
	static void clinit_part_1(final Object[] array) {
		array[5072] = "Fully operational";
		array[5073] = "\u5b8c\u5168\u6b63\u5e38\u8fd0\u884c";
		array[5074] = "Green lot(s)";
		array[5075] = "\u751f\u8c46\u6279\u6b21";
		array[5078] = "Version outdated";
		array[5079] = "\u7248\u672c\u5df2\u8fc7\u671f";
		array[5080] = "Transducer 11 wc (IR series on LP gas)";
		array[5081] = "\u4f20\u611f\u5668 11 wc\uff08IR \u7cfb\u5217\u77f3\u6cb9\u6c14\u7248\uff09";
		array[5082] = "Decimal with 2 digits (16-bit)";
		array[5083] = "\u5341\u8fdb\u5236\uff0c2 \u4f4d\u6570\uff0816 \u4f4d\uff09";
		array[5086] = "Reset productivity hints";
		array[5087] = "Reset productivity hints";
		array[5088] = "Value must not be null or blank, and must be between {0} and {1} characters long";
		array[5089] = "\u503c\u4e0d\u80fd\u4e3a null \u6216\u4e3a\u7a7a\uff0c\u4e14\u957f\u5ea6\u5fc5\u987b\u4ecb\u4e8e {0} \u548c {1} \u4e2a\u5b57\u7b26\u4e4b\u95f4";
		array[5090] = "Stop roasting (twice to confirm)";
		array[5091] = "\u505c\u6b62\u70d8\u7119 \uff08\u53cc\u51fb\u786e\u8ba4\uff09";
		array[5096] = "Second crack";
		array[5097] = "\u4e8c\u7206";
		array[5098] = "Colortrack Real-time Laser";
		array[5099] = "Colortrack \u70d8\u7119\u8272\u5ea6\u4eea";
		array[5104] = "From";
		array[5105] = "\u7531";
		array[5106] = "Restart tour";
		array[5107] = "\u91cd\u65b0\u6d4f\u89c8";
		array[5108] = "Ready for timely and clear system notifications?";
		array[5109] = "\u51c6\u5907\u597d\u63a5\u6536\u53ca\u65f6\u6e05\u6670\u7684\u7cfb\u7edf\u901a\u77e5\u4e86\u5417\uff1f";
		array[5126] = "Mark pending or overdue tasks as Done or Won\u2019t Do, depending on whether they can be completed. Add extra context using the 'Mark with a comment' option, if needed.";
		array[5127] = "\u6839\u636e\u4efb\u52a1\u662f\u5426\u53ef\u4ee5\u5b8c\u6210\uff0c\u5c06\u5f85\u5904\u7406\u6216\u903e\u671f\u7684\u4efb\u52a1\u6807\u8bb0\u4e3a\u201c\u5df2\u5b8c\u6210\u201d\u6216\u201c\u4e0d\u6267\u884c\u201d\u3002\u5982\u679c\u9700\u8981\uff0c\u53ef\u4f7f\u7528\u201c\u6807\u8bb0\u5e76\u6dfb\u52a0\u5907\u6ce8\u201d\u9009\u9879\u6dfb\u52a0\u989d\u5916\u4fe1\u606f\u3002";
		array[5128] = "No JSON file was found to start demo mode, so the application is now closed. Please add the missing file to the following folder and restart the application:\n\n{0}";
		array[5129] = "\u627e\u4e0d\u5230\u7528\u4e8e\u542f\u52a8\u6f14\u793a\u6a21\u5f0f\u7684 JSON \u6587\u4ef6\uff0c\u56e0\u6b64\u5e94\u7528\u7a0b\u5e8f\u73b0\u5df2\u5173\u95ed\u3002\u8bf7\u5c06\u7f3a\u5931\u7684\u6587\u4ef6\u6dfb\u52a0\u5230\u4ee5\u4e0b\u6587\u4ef6\u5939\u5e76\u91cd\u542f\u5e94\u7528\u7a0b\u5e8f\uff1a\n\n{0}";
		array[5132] = "Production";
		array[5133] = "\u751f\u4ea7";
		array[5146] = "To blend";
		array[5147] = "\u5f85\u62fc\u914d";
		array[5148] = "Manage";
		array[5149] = "\u7ba1\u7406";
		array[5150] = "Switch controls are the newest addition to Roasting Intelligence, letting you switch machine functions on or off\u2014without standing at the machine.\n\nAvailability depends on your machine\u2019s manufacturer, but we\u2019ll continue expanding support with future integrations.";
		array[5151] = "\u5207\u6362\u63a7\u5236\u662f Roasting Intelligence \u7684\u6700\u65b0\u529f\u80fd\uff0c\u53ef\u8ba9\u60a8\u6253\u5f00\u6216\u5173\u95ed\u70d8\u7119\u673a\u529f\u80fd\uff0c\u800c\u65e0\u9700\u7ad9\u5728\u70d8\u7119\u673a\u65c1\u3002\n\n\u53ef\u7528\u6027\u53d6\u51b3\u4e8e\u60a8\u7684\u70d8\u7119\u673a\u5236\u9020\u5546\uff0c\u4f46\u6211\u4eec\u5c06\u901a\u8fc7\u672a\u6765\u7684\u96c6\u6210\u7ee7\u7eed\u6269\u5c55\u652f\u6301\u3002";
		array[5154] = "Latest version installed";
		array[5155] = "\u5df2\u5b89\u88c5\u6700\u65b0\u7248\u672c";
		array[5160] = "At the bottom";
		array[5161] = "\u7f6e\u5e95";
		array[5162] = "Garanti PIDs";
		array[5163] = "Garanti PID";
		array[5164] = "Increase/decrease slider values";
		array[5165] = "\u589e\u52a0/\u51cf\u5c11\u6ed1\u5757\u503c";
		array[5166] = "Auto-start roast when hopper is opened and stop when emission door is opened.";
		array[5167] = "\u5f00\u542f\u5165\u8c46\u9694\u677f\u65f6\uff0c\u70d8\u7119\u81ea\u52a8\u5f00\u59cb\uff1b\u6253\u5f00\u8c46\u4ed3\u95e8\u65f6\uff0c\u70d8\u7119\u81ea\u52a8\u7ed3\u675f\u3002";
		array[5172] = "Collapse";
		array[5173] = "\u6536\u8d77";
		array[5176] = "Ambient temp.";
		array[5177] = "\u5ba4\u5185\u6e29\u5ea6";
		array[5178] = "Curve";
		array[5179] = "\u70d8\u7119\u66f2\u7ebf";
		array[5186] = "Yocto-Thermocouple";
		array[5187] = "Yocto \u70ed\u7535\u5076";
		array[5188] = "Resolve";
		array[5189] = "\u89e3\u51b3";
		array[5194] = "Color change";
		array[5195] = "\u989c\u8272\u53d8\u5316";
		array[5196] = "{0}: Version {1} (< {2}) not supported!";
		array[5197] = "{0}\uff1a\u7cfb\u7edf\u4e0d\u652f\u6301\u7248\u672c {1}\uff08\u4f4e\u4e8e {2}\uff09\uff01";
		array[5206] = "Preview";
		array[5207] = "\u9884\u89c8";
		array[5208] = "Kraffe PLC";
		array[5209] = "Kraffe PLC";
		array[5212] = "Expand";
		array[5213] = "\u5c55\u5f00";
		array[5224] = "MANUAL BLEND";
		array[5225] = "\u624b\u52a8\u62fc\u914d";
		array[5232] = "Kapok PIDs";
		array[5233] = "Kapok PID";
		array[5242] = "Yearly";
		array[5243] = "\u6bcf\u5e74";
		array[5244] = "QR-Code";
		array[5245] = "\u4e8c\u7ef4\u7801";
		array[5250] = "Phidgets 4-20 mA Adapter";
		array[5251] = "Phidgets 4-20 mA \u8f6c\u6362\u5668";
		array[5254] = "Error starting application";
		array[5255] = "\u6253\u5f00\u5e94\u7528\u51fa\u9519";
		array[5258] = "Reference parameters are only shown if the selected profile has a reference and there is a value for the parameter.";
		array[5259] = "\u4ec5\u5f53\u9009\u5b9a\u7684\u66f2\u7ebf\u6863\u6848\u5177\u6709\u53c2\u7167\u4e14\u8be5\u53c2\u6570\u6709\u503c\u65f6\uff0c\u624d\u4f1a\u663e\u793a\u53c2\u7167\u53c2\u6570\u3002";
		array[5262] = "Error updating roast: {0}";
		array[5263] = "\u66f4\u65b0\u70d8\u7119\u51fa\u9519\uff1a{0}";
	}

	/**
	 * These are the English plural keys whose values in the table are String arrays of forms.
	 */
	public static final String[] get_msgid_plural_table() {
		return new String[] { "goals", "{0} unsynchronized files are still waiting for upload!", "+{0} roasts", "batches",
				"Connectors not operational", "{0,number,#0} tasks selected", "blends", "Every {0} roasts",
				"Connectors operational", "{0} measurements using this connector will be disconnected.", "+{0} days" };
	}

	// plural rules code
	public static long pluralEval(final long n) {
		// Every count picks plural form 0, so Chinese uses a single form whatever the value of n.
		return 0L;
	}

	// open-addressing lookup with double hashing over key/value pairs
	public Object lookup(final String str) {
		// Clearing the sign bit keeps the hash non-negative, so both modulo results are valid slot
		// numbers even when hashCode() is negative or Integer.MIN_VALUE.
		final int hashCode = str.hashCode() & 0x7fffffff;
		// The table holds 2633 key/value pairs in 5266 cells; shifting left by one turns a pair
		// number into the even cell holding its key, with the value in the next cell.
		int i = hashCode % 2633 << 1;
		final Object o = Messages_zh.table[i];
		if (o == null) {
			return null;
		}
		if (str.equals(o)) {
			return Messages_zh.table[i + 1];
		}
		// The probe step is between 1 and 2631 pairs, so it is never zero and is always smaller
		// than 2633, which lets the probe reach every slot without repeating early. For example, a
		// hash of 5000 starts at pair 2367 (cell 4734) and steps 2370 pairs (4740 cells).
		final int step = hashCode % 2631 + 1 << 1;
		Object o2;
		do {
			i += step;
			// One subtraction is enough to wrap, since both i and step stay below 5266 and i stays
			// even.
			if (i >= 5266) {
				i -= 5266;
			}
			o2 = Messages_zh.table[i];
			// An empty key cell ends the search, so a missing key costs one probe chain and at
			// least one slot must stay empty or the loop would never end.
			if (o2 == null) {
				return null;
			}
		} while (!str.equals(o2));
		return Messages_zh.table[i + 1];
	}

	@Override
	public Object handleGetObject(final String str) throws MissingResourceException {
		final Object o = lookup(str);
		// Plural entries are stored as String arrays; a plain lookup returns only the first form,
		// and a key that is not found gives null.
		return o instanceof String[] ? ((String[]) o)[0] : o;
	}

	@Override
	public Enumeration getKeys() {
		return new Enumeration() {
			private int idx = 0;

			{
				// The enumeration starts on the first occupied key cell, so hasMoreElements is
				// false straight away for an empty table.
				while (this.idx < 5266 && Messages_zh.table[this.idx] == null) {
					this.idx += 2;
				}
			}

			@Override
			public boolean hasMoreElements() {
				return this.idx < 5266;
			}

			@Override
			public Object nextElement() {
				// The current key is read first, then idx moves on to the next occupied key cell
				// or to 5266, which ends the enumeration.
				final Object o = Messages_zh.table[this.idx];
				do {
					this.idx += 2;
				} while (this.idx < 5266 && Messages_zh.table[this.idx] == null);
				return o;
			}
		};
	}

	/**
	 * This exposes the protected parent bundle, which ResourceBundle searches when this bundle has
	 * no entry for a key.
	 */
	public ResourceBundle getParent() {
		return this.parent;
	}
}
