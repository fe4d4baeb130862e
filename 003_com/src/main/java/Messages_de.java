/*
 * Supplies German translations as a ResourceBundle whose English keys and German values share one
 * flat array of 5266 slots, filled once when the class initializes. Keys sit at even indices with
 * their translation in the next odd index, placed where lookup's double-hashing probe will find
 * them. handleGetObject and getKeys both read that array. Counts are mapped to a plural form index
 * by pluralEval, and get_msgid_plural_table returns a separate list of texts.
 */
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The ResourceBundle Messages_de.
 *
 */
public class Messages_de extends ResourceBundle {

	/**
	 * Shared and only written during class initialization. Its length 5266 equals 2 × 2633, so
	 * every primary slot computed by lookup is even and in range.
	 */
	private static final Object[] table;

	static {
		// The array is filled through a helper before it is assigned, so table never refers to a
		// partially filled array.
		Object[] t = new Object[5266];
		clinit_part_1(t);
		table = t;
	}

	/**
	 * Each English key is written at an even index and its German text at the following odd index.
	 * Every slot that is not written stays null, which lookup and getKeys treat as empty.
	 */
	static void clinit_part_1(Object[] table) {
		table[5074] = "Green lot(s)";
		table[5075] = "Grünkaffeecharge(n)";
		table[5078] = "Version outdated";
		table[5079] = "Version veraltet";
		table[5080] = "Transducer 11 wc (IR series on LP gas)";
		table[5081] = "Transducer 11 wc (IR-Reihe auf Propangas)";
		table[5082] = "Decimal with 2 digits (16-bit)";
		table[5083] = "Dezimalzahl mit 2 Stellen (16-bit)";
		table[5086] = "Reset productivity hints";
		table[5087] = "Produktivitätstipps zurücksetzen";
		table[5088] = "Value must not be null or blank, and must be between {0} and {1} characters long";
		table[5089] = "Wert darf nicht null oder leer sein und muss zwischen {0} und {1} Zeichen lang sein";
		table[5090] = "Stop roasting (twice to confirm)";
		table[5091] = "Röstung stoppen (ein zweites Mal zum Bestätigen)";
		table[5096] = "Second crack";
		table[5097] = "Second Crack";
		table[5098] = "Colortrack Real-time Laser";
		table[5099] = "Colortrack Real-time Laser";
		table[5104] = "From";
		table[5105] = "Von";
		table[5106] = "Restart tour";
		table[5107] = "Tour erneut starten";
		table[5108] = "Ready for timely and clear system notifications?";
		table[5109] = "Bereit für zeitnahe und klare Systembenachrichtigungen?";
		table[5126] = "Mark pending or overdue tasks as Done or Won’t Do, depending on whether they can be completed. Add extra context using the 'Mark with a comment' option, if needed.";
		table[5127] = "Markieren Sie ausstehende oder überfällige Aufgaben als Erledigt oder Wird nicht erledigt, je nachdem, ob sie abgeschlossen werden können. Fügen Sie bei Bedarf zusätzlichen Kontext mit der Option „Mit einem Kommentar markieren“ hinzu.";
		table[5128] = "No JSON file was found to start demo mode, so the application is now closed. Please add the missing file to the following folder and restart the application:\n\n{0}";
		table[5129] = "Es wurde keine JSON-Datei zum Starten des Demomodus gefunden, weshalb die Anwendung nun beendet wird. Bitte fügen Sie die fehlende Datei in den folgenden Ordner ein und starten Sie die Anwendung neu:\n\n{0}";
		table[5132] = "Production";
		table[5133] = "Produktion";
		table[5146] = "To blend";
		table[5147] = "Zu mischen";
		table[5148] = "Manage";
		table[5149] = "Verwalten";
		table[5150] = "Switch controls are the newest addition to Roasting Intelligence, letting you switch machine functions on or off—without standing at the machine.\n\nAvailability depends on your machine’s manufacturer, but we’ll continue expanding support with future integrations.";
		table[5151] = "Schalter-Steuerungen sind die neueste Ergänzung zu Roasting Intelligence und ermöglichen es Ihnen, Maschinenfunktionen ein- oder auszuschalten – ohne an der Maschine zu stehen.\n\nDie Verfügbarkeit hängt vom Hersteller Ihrer Maschine ab, aber wir werden die Unterstützung mit zukünftigen Integrationen weiter ausbauen.";
		table[5154] = "Latest version installed";
		table[5155] = "Neueste Version installiert";
		table[5160] = "At the bottom";
		table[5161] = "Unten";
		table[5162] = "Garanti PIDs";
		table[5163] = "Garanti PIDs";
		table[5164] = "Increase/decrease slider values";
		table[5165] = "Schiebereglerwerte erhöhen/verringern";
		table[5166] = "Auto-start roast when hopper is opened and stop when emission door is opened.";
		table[5167] = "Röstung automatisch starten, wenn Trichter geöffnet ist, und automatisch beenden, wenn Klappe geöffnet ist.";
		table[5172] = "Collapse";
		table[5173] = "Zusammenklappen";
		table[5176] = "Ambient temp.";
		table[5177] = "Umg. Temp.";
		table[5178] = "Curve";
		table[5179] = "Kurve";
		table[5186] = "Yocto-Thermocouple";
		table[5187] = "Yocto-Thermoelement";
		table[5188] = "Resolve";
		table[5189] = "Lösen";
		table[5194] = "Color change";
		table[5195] = "Farbwechsel";
		table[5196] = "{0}: Version {1} (< {2}) not supported!";
		table[5197] = "{0}: Version {1} (< {2}) wird nicht unterstützt!";
		table[5206] = "Preview";
		table[5207] = "Vorschau";
		table[5208] = "Kraffe PLC";
		table[5209] = "Kraffe PLC";
		table[5212] = "Expand";
		table[5213] = "Aufklappen";
		table[5224] = "MANUAL BLEND";
		table[5225] = "MANUELLER BLEND";
		table[5232] = "Kapok PIDs";
		table[5233] = "Kapok PIDs";
		table[5242] = "Yearly";
		table[5243] = "Jährlich";
		table[5244] = "QR-Code";
		table[5245] = "QR-Code";
		table[5250] = "Phidgets 4-20 mA Adapter";
		table[5251] = "Phidgets 4-20 mA Adapter";
		table[5254] = "Error starting application";
		table[5255] = "Fehler beim Starten der Applikation";
		table[5258] = "Reference parameters are only shown if the selected profile has a reference and there is a value for the parameter.";
		table[5259] = "Referenzparameter werden nur angezeigt, wenn das ausgewählte Profil eine Referenz hat und ein Wert für den Parameter vorhanden ist.";
		table[5262] = "Error updating roast: {0}";
		table[5263] = "Fehler beim Aktualisieren der Röstung: {0}";
	}

	/**
	 * Builds a fresh array on every call, so callers may modify the result without affecting later
	 * calls.
	 */
	public static final String[] get_msgid_plural_table() {
		return new String[] {
			"goals",
			"{0} unsynchronized files are still waiting for upload!",
			"+{0} roasts",
			"batches",
			"Connectors not operational",
			"{0,number,#0} tasks selected",
			"blends",
			"Every {0} roasts",
			"Connectors operational",
			"{0} measurements using this connector will be disconnected.",
			"+{0} days"
		};
	}

	/**
	 * Looks up a key in the open-addressed table (double hashing);
	 * keys sit at even slots, their values right after them.
	 */
	public Object lookup(String key) {
		// The primary slot is the non-negative hash modulo 2633, doubled to an even key index. For
		// example, a masked hash of 5000 gives 5000 % 2633 = 2367, which is slot 4734.
		int slot = (key.hashCode() & 0x7FFFFFFF) % 2633 << 1;
		Object value = table[slot];
		// A null key slot ends the probe because the key is absent. Returning null lets
		// ResourceBundle fall back to the parent bundle or throw MissingResourceException.
		if (value == null) {
			return null;
		}
		if (key.equals(value)) {
			return table[slot + 1];
		}
		// The step size comes from a second hash, ((h % 2631) + 1) doubled, so it is even, at
		// least 2 and below 5266. For the masked hash 5000 it is 2370 × 2 = 4740.
		int s2 = (key.hashCode() & 0x7FFFFFFF) % 2631 + 1 << 1;
		for (;;)	{
			slot += s2;
			// Wraps around the table. With the example above, 4734 + 4740 = 9474 becomes 4208.
			if (slot >= 5266) {
				slot -= 5266;
			}
			value = table[slot];
			if (value == null) {
				return null;
			}
			if (key.equals(value)) {
				return table[slot + 1];
			}
		}
	}

	/* (non-Javadoc)
	 * @see java.util.ResourceBundle#handleGetObject(java.lang.String)
	 */
	@Override
	public Object handleGetObject(final String key) throws MissingResourceException {
		Object value = lookup(key);
		// Entries with several forms store an array, and a plain key lookup yields index 0, the
		// form pluralEval selects for n == 1.
		if (value instanceof String[])
			return ((String[]) value)[0];
		return value;
	}

	/* (non-Javadoc)
	 * @see java.util.ResourceBundle#getKeys()
	 */
	@Override
	public Enumeration getKeys() {
		return new Enumeration() {
			private int idx = 0;
			{
				// Advances to the first occupied key slot, stepping by 2 so that values at odd
				// indices are never returned as keys.
				while (idx < 5266 && table[idx] == null) {
					idx += 2;
				}
			}
			@Override
			public boolean hasMoreElements() {
				return (idx < 5266);
			}
			@Override
			public Object nextElement() {
				// Callers must check hasMoreElements first, because once idx reaches 5266 this
				// read throws ArrayIndexOutOfBoundsException.
				Object key = table[idx];

				// Moves to the next non-null key before returning the current one, so
				// hasMoreElements reports whether another key exists.
				do {
					idx += 2;
				} while (idx < 5266 && table[idx] == null);

				return key;
			}
		};
	}

	/**
	 * Returns the plural form.
	 * @param n the number
	 * @return the plural form
	 */
	 public static long pluralEval(long n) {
		 // There are two plural forms: index 0 only for n == 1, and index 1 otherwise. For
		 // example, 0 gives 1, 1 gives 0, 5 gives 1, and negative counts give 1.
		 return (n != 1) ? 1 : 0;
	 }

	 public ResourceBundle getParent() {
		 // Exposes the inherited parent bundle, which stays null unless one was set.
		 return parent;
	 }
}
