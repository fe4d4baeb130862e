import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Spanish message catalog, stored as an open-addressing hash table of key/translation pairs.
 */
public class Messages_es extends ResourceBundle {
	/**
	 * Returns a list of all plural forms defined in this ResourceBundle.
	 *
	 * @return a String array with all msgid plural forms.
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
	 * Returns the plural form to use for the given parameter <code>n</code>.
	 */
	public static long pluralEval(long n) {
		// Two forms: index 0 only for exactly 1, index 1 for everything else, including 0 and
		// negative counts, so 0 selects the plural form.
		return (n != 1) ? 1 : 0;
	}
	
	
	/**
	 * Returns the ResourceBundle translation for the given key or <code>null</code> if not found.
	 *
	 * @param key   A String instance.
	 * @return      A String instance containing the translated value or <code>null</code>.
	 */
	public Object lookup(String key) {
		// A null key throws NullPointerException here, before any table access.
		int hash_val = key.hashCode() & 0x7fffffff;
		// Even slots hold keys and the odd slot after each holds its translation, so a bucket
		// index is doubled; 2633 buckets give 5266 slots. Clearing the sign bit keeps the
		// remainder in 0..2632, for example a hash of -5 becomes a large positive value rather
		// than a negative index.
		int idx = (hash_val % 2633) << 1;
		Object found = table[idx];
		
		if (found == null) {
			return null;	// Not found.
		}
		else if (key.equals(found)) {
			// Returns the translation, which for plural entries is a String array rather than a
			// String.
			return table[idx + 1];
		}
		else {
			// Probe step from a second hash function.
			int c = (hash_val % 2631) + 1;
			
			// This loop ends only on a match or an empty slot, so the table must always keep at
			// least one null key slot; a completely full table would make a missing key spin
			// forever.
			for (;;) {
				idx += c << 1;
				
				// Subtracting once is enough to wrap: idx is below 5266 and the added step is at
				// most 5262, so the sum stays below 10532.
				if (idx >= 5266) {
					idx -= 5266;
				}
				
				found = table[idx];
				
				if (found == null) {
					return null;
				}
				else if (key.equals(found)) {
					return table[idx + 1];
				}
			}
		}
	}
	
	
	/**
	 * Returns the resource to which the specified key is mapped.
	 *
	 * @param key The key for the desired resource.
	 * @return the resource for the key, or <code>null</code> if the key was not found.
	 */
	@Override
	public Object handleGetObject(String key) throws MissingResourceException {
		Object found = lookup(key);
		
		// Plural entries are arrays; the first item is the singular form.
		if (found instanceof String[]) {
			// ResourceBundle callers expect a single value, so plural arrays collapse to their
			// first form; the other forms are reached through lookup and pluralEval.
			found = ((String[]) found)[0];
		}
		
		return found;
	}
	
	
	/**
	 * Returns an enumeration of all keys in this ResourceBundle.
	 *
	 * @return an Enumeration of all keys.
	 */
	@Override
	public Enumeration getKeys() {
		return new Enumeration() {
			private int idx = 0;
			{
				// Skips leading empty buckets so the first call to nextElement returns a real key,
				// and hasMoreElements is false for a table with no keys.
				while ((idx < 5266) && (table[idx] == null)) {
					idx += 2;
				}
			}
			
			
			/**
			 * Returns whether more keys remain.
			 *
			 * @return true if another key is available.
			 */
			public boolean hasMoreElements() {
				return (idx < 5266);
			}
			
			
			/**
			 * Returns the current key and moves to the next one.
			 *
			 * @return An Object instance.
			 */
			public Object nextElement() {
				// Calling this after hasMoreElements returns false reads past the table and throws
				// ArrayIndexOutOfBoundsException.
				Object key = table[idx];
				
				// Advances to the next occupied key slot before returning, keeping idx either on a
				// key or at 5266, which hasMoreElements reads as the end.
				do {
				idx += 2;
				} while ((idx < 5266) && (table[idx] == null));
				
				return key;
			}
		};
	}
	
	
	/**
	 * Returns the parent ResourceBundle.
	 * @return this.parent
	 */
	public ResourceBundle getParent() {
		return parent;
	}
	
	
	/**
	 * Holds 5266 slots in key/value pairs; a key must sit at the slot its probe sequence reaches
	 * first among empty slots, so entries cannot be moved without rehashing.
	 */
	private static final Object[] table;
	
	
	/**
	 * Fills part of the shared table; each even index here must match the slot lookup computes for
	 * that key, and each odd index holds the translation beside it.
	 */
	static void clinit_part_1(Object[] table) {
		table[5074] = "Green lot(s)";
		table[5075] = "Lote(s) de café verde";
		table[5078] = "Version outdated";
		table[5079] = "Versión obsoleta";
		table[5080] = "Transducer 11 wc (IR series on LP gas)";
		table[5081] = "Transductor 11 wc (serie IR con gas LP)";
		table[5082] = "Decimal with 2 digits (16-bit)";
		table[5083] = "Decimal con 2 dígitos (16-bit)";
		table[5086] = "Reset productivity hints";
		table[5087] = "Restablecer sugerencias de productividad";
		table[5088] = "Value must not be null or blank, and must be between {0} and {1} characters long";
		table[5089] = "El valor no puede ser nulo ni estar en blanco y debe tener entre {0} y {1} caracteres de longitud";
		table[5090] = "Stop roasting (twice to confirm)";
		table[5091] = "Detener el tueste (doble clic para confirmar)";
		table[5096] = "Second crack";
		table[5097] = "Segundo crack";
		table[5098] = "Colortrack Real-time Laser";
		table[5099] = "Medidor colorimétrico a láser en tiempo real";
		table[5104] = "From";
		table[5105] = "De";
		table[5106] = "Restart tour";
		table[5107] = "Reiniciar el recorrido";
		table[5108] = "Ready for timely and clear system notifications?";
		table[5109] = "¿Listo para recibir notificaciones del sistema, claras y oportunas?";
		table[5126] = "Mark pending or overdue tasks as Done or Won’t Do, depending on whether they can be completed. Add extra context using the 'Mark with a comment' option, if needed.";
		table[5127] = "Marque las tareas pendientes o vencidas como Hechas o No se harán, dependiendo de si se pueden completar. Añada contexto adicional utilizando la opción \"Marcar con un comentario\", si es necesario.";
		table[5128] = "No JSON file was found to start demo mode, so the application is now closed. Please add the missing file to the following folder and restart the application:\n\n{0}";
		table[5129] = "No se ha encontrado ningún archivo JSON para iniciar el modo de demostración, por lo que se ha cerrado la aplicación. Añada el archivo que falta a la siguiente carpeta y reinicie la aplicación:\n\n{0}";
		table[5132] = "Production";
		table[5133] = "Producción";
		table[5146] = "To blend";
		table[5147] = "Para mezclar";
		table[5148] = "Manage";
		table[5149] = "Administrar";
		table[5150] = "Switch controls are the newest addition to Roasting Intelligence, letting you switch machine functions on or off—without standing at the machine.\n\nAvailability depends on your machine’s manufacturer, but we’ll continue expanding support with future integrations.";
		table[5151] = "Los controles de conmutación son la adición más reciente a Roasting Intelligence y le permiten activar o desactivar las funciones de la máquina sin necesidad de estar junto a ella.\n\nLa disponibilidad depende del fabricante de su máquina, pero seguiremos ampliando la compatibilidad con futuras integraciones.";
		table[5154] = "Latest version installed";
		table[5155] = "Última versión instalada";
		table[5160] = "At the bottom";
		table[5161] = "Abajo";
		table[5162] = "Garanti PIDs";
		table[5163] = "Garanti PIDs";
		table[5164] = "Increase/decrease slider values";
		table[5165] = "Aumentar/disminuir los valores del deslizante";
		table[5166] = "Auto-start roast when hopper is opened and stop when emission door is opened.";
		table[5167] = "Inicio automático del tueste al abrir la tolva y parada automática al abrir la puerta de emisión.";
		table[5172] = "Collapse";
		table[5173] = "Plegar";
		table[5176] = "Ambient temp.";
		table[5177] = "Temp. ambiente";
		table[5178] = "Curve";
		table[5179] = "Curva";
		table[5186] = "Yocto-Thermocouple";
		table[5187] = "Termopar Yocto";
		table[5188] = "Resolve";
		table[5189] = "Resolver";
		table[5194] = "Color change";
		table[5195] = "Cambio de color";
		table[5196] = "{0}: Version {1} (< {2}) not supported!";
		table[5197] = "{0}: ¡Versión {1} (< {2}) incompatible!";
		table[5206] = "Preview";
		table[5207] = "Vista previa";
		table[5208] = "Kraffe PLC";
		table[5209] = "Kraffe PLC";
		table[5212] = "Expand";
		table[5213] = "Abrir";
		table[5224] = "MANUAL BLEND";
		table[5225] = "MEZCLA MANUAL";
		table[5232] = "Kapok PIDs";
		table[5233] = "Kapok PIDs";
		table[5242] = "Yearly";
		table[5243] = "Anual";
		table[5244] = "QR-Code";
		table[5245] = "Código QR";
		table[5250] = "Phidgets 4-20 mA Adapter";
		table[5251] = "Adaptador de 4-20 mA de Phidgets";
		table[5254] = "Error starting application";
		table[5255] = "Error al iniciar la aplicación";
		table[5258] = "Reference parameters are only shown if the selected profile has a reference and there is a value for the parameter.";
		table[5259] = "Los parámetros de referencia solo se muestran si el perfil seleccionado tiene una referencia y hay un valor para el parámetro.";
		table[5262] = "Error updating roast: {0}";
		table[5263] = "Error al actualizar el tueste: {0}";
	}
}
