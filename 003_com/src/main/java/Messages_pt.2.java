import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages_pt extends ResourceBundle {
	/**
	 * Plural-capable source strings; each entry is looked up with its own msgid in the hash table.
	 */
	public static final String[] get_msgid_plural_table() {
		return new String[] {
				/* 0 */ "goals",
				/* 1 */ "{0} unsynchronized files are still waiting for upload!",
				/* 2 */ "+{0} roasts",
				/* 3 */ "batches",
				/* 4 */ "Connectors not operational",
				/* 5 */ "{0,number,#0} tasks selected",
				/* 6 */ "blends",
				/* 7 */ "Every {0} roasts",
				/* 8 */ "Connectors operational",
				/* 9 */ "{0} measurements using this connector will be disconnected.",
				/* 10 */ "+{0} days",
		};
	}

	private static final Object[] table;

	public Object lookup(String msgid) {
		// Masking the sign bit keeps the hash non-negative, so the modulo below yields a valid
		// bucket even for negative hashCode values.
		int hash = msgid.hashCode() & 0x7FFFFFFF;
		int idx = hash % 2633;
		// Each bucket holds a key/value pair, so the bucket number is doubled: even index is the
		// msgid, the following odd index its translation.
		idx <<= 1;
		Object msgid1 = table[idx];
		// An empty slot ends the search; the key is absent and null lets ResourceBundle fall back
		// to the parent bundle.
		if (msgid1 == null)
			return null;
		if (msgid.equals(msgid1))
			return table[idx + 1];
		// open addressing: probe step derived from the hash
		int incr = hash % 2631 + 1 << 1;
		do {
			idx += incr;
			// Wraps around the 5266-slot array; since incr is below 5266 one subtraction is
			// enough.
			if (!(idx < 5266))
				idx -= 5266;
			msgid1 = table[idx];
			// Termination relies on the table keeping at least one empty slot; a completely full
			// table with a missing key would loop forever.
			if (msgid1 == null)
				return null;
		} while (!msgid.equals(msgid1));
		return table[idx + 1];
	}

	@Override
	public Object handleGetObject(String msgid) throws MissingResourceException {
		Object value = lookup(msgid);
		// Plural entries store a String[] of forms; plain getString/getObject callers receive the
		// first form.
		if (value instanceof String[]) {
			String[] vals = (String[]) value;
			value = vals[0];
		}
		return value;
	}

	@Override
	public Enumeration getKeys() {
		return new Enumeration() {
			private int idx = 0;

			{
				// Skips to the first occupied key slot so hasMoreElements is accurate before any
				// nextElement call.
				while (idx < 5266 && table[idx] == null)
					idx += 2;
			}

			@Override
			public boolean hasMoreElements() {
				return (idx < 5266);
			}

			@Override
			public Object nextElement() {
				// No bounds check: calling this after hasMoreElements returns false throws
				// ArrayIndexOutOfBoundsException.
				Object key = table[idx];
				do
					idx += 2;
				while (idx < 5266 && table[idx] == null);
				return key;
			}
		};
	}

	public static long pluralEval(long n) {
		// Index of the plural form to use: 0 only for exactly one, 1 for everything else,
		// including 0 and negatives.
		return (n != 1) ? 1 : 0;
	}

	public ResourceBundle getParent() {
		return parent;
	}

	/**
	 * Fills key/value pairs at the positions chosen by the hashing in lookup; each even index
	 * holds the English msgid and the next odd index its Portuguese text, so slot numbers cannot
	 * be changed independently of the hash.
	 */
	static void clinit_part_1(Object entries[]) {
		entries[5074] = "Green lot(s)";
		entries[5075] = "Lote(s) verde(s)";
		entries[5078] = "Version outdated";
		entries[5079] = "Versão desatualizada";
		entries[5080] = "Transducer 11 wc (IR series on LP gas)";
		entries[5081] = "Transdutor 11 wc (série IR a gás GLP)";
		entries[5082] = "Decimal with 2 digits (16-bit)";
		entries[5083] = "Decimal com 2 dígitos (16 bits)";
		entries[5086] = "Reset productivity hints";
		entries[5087] = "Restabelecer sugestões de produtividade";
		entries[5088] = "Value must not be null or blank, and must be between {0} and {1} characters long";
		entries[5089] = "O valor não pode ser nulo nem estar em branco e deve ter entre {0} e {1} caracteres";
		entries[5090] = "Stop roasting (twice to confirm)";
		entries[5091] = "Pare de torrar (duas vezes para confirmar)";
		entries[5096] = "Second crack";
		entries[5097] = "Segundo crack";
		entries[5098] = "Colortrack Real-time Laser";
		entries[5099] = "Refletômetro colorimétrico a laser em tempo real";
		entries[5104] = "From";
		entries[5105] = "De";
		entries[5106] = "Restart tour";
		entries[5107] = "Reiniciar visita";
		entries[5108] = "Ready for timely and clear system notifications?";
		entries[5109] = "Pronto para notificações do sistema claras e oportunas?";
		entries[5126] = "Mark pending or overdue tasks as Done or Won’t Do, depending on whether they can be completed. Add extra context using the 'Mark with a comment' option, if needed.";
		entries[5127] = "Marque tarefas pendentes ou vencidas como Concluída ou Não será feita, conforme possam ou não ser realizadas. Adicione contexto adicional usando a opção \"Marcar com um comentário\", se necessário.";
		entries[5128] = "No JSON file was found to start demo mode, so the application is now closed. Please add the missing file to the following folder and restart the application:\n\n{0}";
		entries[5129] = "Não foi encontrado nenhum arquivo JSON para iniciar o modo de demonstração, por isso a aplicação será encerrada agora. Por favor, adicione o arquivo que falta à seguinte pasta e reinicie o aplicativo:\n\n{0}";
		entries[5132] = "Production";
		entries[5133] = "Produção";
		entries[5146] = "To blend";
		entries[5147] = "Para o blend";
		entries[5148] = "Manage";
		entries[5149] = "Gerenciar";
		entries[5150] = "Switch controls are the newest addition to Roasting Intelligence, letting you switch machine functions on or off—without standing at the machine.\n\nAvailability depends on your machine’s manufacturer, but we’ll continue expanding support with future integrations.";
		entries[5151] = "Os controles tipo interruptor são a mais nova adição ao Roasting Intelligence, permitindo ativar ou desativar funções da máquina — sem precisar estar em frente à máquina.\n\nA disponibilidade depende do fabricante da sua máquina, e continuaremos ampliando a compatibilidade com futuras integrações.";
		entries[5154] = "Latest version installed";
		entries[5155] = "Versão mais recente instalada";
		entries[5160] = "At the bottom";
		entries[5161] = "Na base";
		entries[5162] = "Garanti PIDs";
		entries[5163] = "Garanti PIDs";
		entries[5164] = "Increase/decrease slider values";
		entries[5165] = "Aumentar/diminuir valores do deslizante";
		entries[5166] = "Auto-start roast when hopper is opened and stop when emission door is opened.";
		entries[5167] = "Inicialização automática da torrefação ao abrir a tremonha e parada ao abrir a porta de saída.";
		entries[5172] = "Collapse";
		entries[5173] = "Colapsar";
		entries[5176] = "Ambient temp.";
		entries[5177] = "Temp. ambiente";
		entries[5178] = "Curve";
		entries[5179] = "Curva";
		entries[5186] = "Yocto-Thermocouple";
		entries[5187] = "Termopar Yocto";
		entries[5188] = "Resolve";
		entries[5189] = "Resolver";
		entries[5194] = "Color change";
		entries[5195] = "Mudança de cor";
		entries[5196] = "{0}: Version {1} (< {2}) not supported!";
		entries[5197] = "{0}: Versão {1} (< {2}) incompatível!";
		entries[5206] = "Preview";
		entries[5207] = "Pré-visualizar";
		entries[5208] = "Kraffe PLC";
		entries[5209] = "Kraffe PLC";
		entries[5212] = "Expand";
		entries[5213] = "Expandir";
		entries[5224] = "MANUAL BLEND";
		entries[5225] = "BLEND MANUAL";
		entries[5232] = "Kapok PIDs";
		entries[5233] = "Kapok PIDs";
		entries[5242] = "Yearly";
		entries[5243] = "Anualmente";
		entries[5244] = "QR-Code";
		entries[5245] = "Código QR";
		entries[5250] = "Phidgets 4-20 mA Adapter";
		entries[5251] = "Adaptador de 4-20 mA da Phidgets";
		entries[5254] = "Error starting application";
		entries[5255] = "Erro ao iniciar aplicativo";
		entries[5258] = "Reference parameters are only shown if the selected profile has a reference and there is a value for the parameter.";
		entries[5259] = "Os parâmetros de referência só são exibidos se o perfil selecionado tiver uma referência e houver um valor para o parâmetro.";
		entries[5262] = "Error updating roast: {0}";
		entries[5263] = "Erro ao atualizar a torra: {0}";
	}
}
