import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages_fr extends ResourceBundle {

    public static final String[] get_msgid_plural_table() {
        return (new String[] { 
            "goals", "{0} unsynchronized files are still waiting for upload!", "+{0} roasts", "batches", "Connectors not operational", "{0,number,#0} tasks selected", "blends", "Every {0} roasts", "Connectors operational", "{0} measurements using this connector will be disconnected.", 
            "+{0} days"
         });
    }

    // Open-addressing hash table of key/value pairs, probed by double hashing.
    public Object lookup(String s) {
        int i = s.hashCode();
        // Keys sit at even slots and values at the following odd slot, so the bucket index is
        // doubled; 2633 buckets give 5266 array entries. Masking the sign bit keeps the index
        // non-negative even for negative hash codes.
        int j = (i & 0x7fffffff) % 2633 << 1;
        Object obj = table[j];
        if (obj == null)
            return null;
        if (s.equals(obj))
            return table[j + 1];
        // The probe step is derived from a second modulus and shifted left, so it is always even
        // and lands on a key slot. It lies between 2 and 5262, so it is never zero and probing
        // always moves. Example: a hash of 10 gives a step of (10 % 2631 + 1) << 1 = 22.
        for (int k = (i & 0x7fffffff) % 2631 + 1 << 1;;) {
            // Wrap around the end of the array instead of taking a modulus; because j < 5266 and k
            // < 5266, one subtraction is enough.
            if ((j += k) >= 5266)
                j -= 5266;
            obj = table[j];
            // An empty key slot ends the probe chain, so a missing key returns null rather than
            // looping. This requires the table to keep at least one empty bucket.
            if (obj == null)
                return null;
            if (s.equals(obj))
                return table[j + 1];
        }
    }

    public Object handleGetObject(String s) throws MissingResourceException {
        Object obj = lookup(s);
        // Entries with plural forms hold a String[]; a plain lookup returns only the first form.
        if (obj instanceof String[])
            return ((String[])obj)[0];
        else
            return obj;
    }

    public ResourceBundle getParent() {
        return parent;
    }

    public Enumeration getKeys() {
        return new Enumeration() {

            public boolean hasMoreElements() {
                // idx always points at an occupied key slot or at 5266, because the initializer
                // and nextElement both skip empty slots. Calling nextElement after this returns
                // false would read past the array.
                return idx < 5266;
            }

            public Object nextElement() {
                Object obj = table[idx];
                // Step over the value slot and any empty buckets to reach the next key.
                do
                    idx += 2;
                while (idx < 5266 && table[idx] == null);
                return obj;
            }

            private int idx;

            
            {
                // Position on the first occupied key so hasMoreElements is correct before the
                // first call.
                for (idx = 0; idx < 5266 && table[idx] == null; idx += 2);
            }
        }
;
    }

    private static final Object table[];

    public static long pluralEval(long n) {
        // Two plural forms: n of 0 or 1 selects form 0, and everything larger selects form 1.
        // Negative n also selects form 0.
        return (long)(n <= 1L ? 0 : 1);
    }

    static void clinit_part_1(Object obj[]) {
        // Each even index holds the English key and the next odd index holds its French text.
        // These positions must match the probe sequence that lookup computes for each key, so
        // entries cannot be moved or renumbered by hand.
        obj[5074] = "Green lot(s)";
        obj[5075] = "Lot(s) de caf\351 vert";
        obj[5078] = "Version outdated";
        obj[5079] = "Version obsol\350te";
        obj[5080] = "Transducer 11 wc (IR series on LP gas)";
        obj[5081] = "Transducteur 11\240wc (s\351rie\240IR au GPL)";
        obj[5082] = "Decimal with 2 digits (16-bit)";
        obj[5083] = "D\351cimale \340 2\240chiffres (16-bit)";
        obj[5086] = "Reset productivity hints";
        obj[5087] = "R\351initialiser les conseils de productivit\351";
        obj[5088] = "Value must not be null or blank, and must be between {0} and {1} characters long";
        obj[5089] = "La valeur ne doit pas \352tre nulle ou vide, et doit comporter entre {0} et {1} caract\350res";
        obj[5090] = "Stop roasting (twice to confirm)";
        obj[5091] = "Arr\352ter la torr\351faction (double clic pour confirmer)";
        obj[5096] = "Second crack";
        obj[5097] = "Second crack";
        obj[5098] = "Colortrack Real-time Laser";
        obj[5099] = "Colorim\350tre laser temps r\351el ColorTack";
        obj[5104] = "From";
        obj[5105] = "De";
        obj[5106] = "Restart tour";
        obj[5107] = "Red\351marrer la visite guid\351e";
        obj[5108] = "Ready for timely and clear system notifications?";
        obj[5109] = "Pr\352t pour des notifications syst\350me opportunes et claires ?";
        obj[5126] = "Mark pending or overdue tasks as Done or Won\u2019t Do, depending on whether they can be completed. Add extra context using the 'Mark with a comment' option, if needed.";
        obj[5127] = "Marquez les t\342ches en attente ou en retard comme Termin\351es ou Ne sera pas fait, selon qu'elles peuvent \352tre accomplies ou non. Ajoutez plus de contexte gr\342ce \340 l'option \253\240Marquer avec un commentaire\240\273, si n\351cessaire.";
        obj[5128] = "No JSON file was found to start demo mode, so the application is now closed. Please add the missing file to the following folder and restart the application:\n\n{0}";
        obj[5129] = "Aucun fichier JSON n'a \351t\351 trouv\351 pour lancer le mode d\351mo, l'application est donc maintenant ferm\351e. Veuillez ajouter le fichier manquant dans le dossier suivant et red\351marrer l'application :\n\n{0}";
        obj[5132] = "Production";
        obj[5133] = "Production";
        obj[5146] = "To blend";
        obj[5147] = "Pour m\351langer";
        obj[5148] = "Manage";
        obj[5149] = "G\351rer";
        obj[5150] = "Switch controls are the newest addition to Roasting Intelligence, letting you switch machine functions on or off\u2014without standing at the machine.\n\nAvailability depends on your machine\u2019s manufacturer, but we\u2019ll continue expanding support with future integrations.";
        obj[5151] = "Les contr\364les de commutation sont la derni\350re nouveaut\351 de Roasting Intelligence, vous permettant d'activer ou de d\351sactiver les fonctions de la machine sans avoir \340 vous tenir devant celle-ci.\n\nLa disponibilit\351 d\351pend du fabricant de votre machine, mais nous continuerons \340 \351largir la prise en charge avec les futures int\351grations.";
        obj[5154] = "Latest version installed";
        obj[5155] = "Derni\350re version install\351e";
        obj[5160] = "At the bottom";
        obj[5161] = "En bas";
        obj[5162] = "Garanti PIDs";
        obj[5163] = "PID Garanti";
        obj[5164] = "Increase/decrease slider values";
        obj[5165] = "Augmenter/r\351duire les valeurs des curseurs";
        obj[5166] = "Auto-start roast when hopper is opened and stop when emission door is opened.";
        obj[5167] = "D\351marrage automatique de la torr\351faction lorsque la tr\351mie est ouverte et arr\352t de la torr\351faction lorsque la porte du tambour est ouverte.";
        obj[5172] = "Collapse";
        obj[5173] = "R\351duire";
        obj[5176] = "Ambient temp.";
        obj[5177] = "Temp. ambiante";
        obj[5178] = "Curve";
        obj[5179] = "Courbe";
        obj[5186] = "Yocto-Thermocouple";
        obj[5187] = "Thermocouple Yocto";
        obj[5188] = "Resolve";
        obj[5189] = "R\351soudre";
        obj[5194] = "Color change";
        obj[5195] = "Changement couleur";
        obj[5196] = "{0}: Version {1} (< {2}) not supported!";
        obj[5197] = "{0} : Version {1} (< {2}) non prise en charge\240!";
        obj[5206] = "Preview";
        obj[5207] = "Aper\347u";
        obj[5208] = "Kraffe PLC";
        obj[5209] = "PLC Kraffe";
        obj[5212] = "Expand";
        obj[5213] = "D\351velopper";
        obj[5224] = "MANUAL BLEND";
        obj[5225] = "M\311LANGE MANUEL";
        obj[5232] = "Kapok PIDs";
        obj[5233] = "PID Kapok";
        obj[5242] = "Yearly";
        obj[5243] = "Annuel";
        obj[5244] = "QR-Code";
        obj[5245] = "Code QR";
        obj[5250] = "Phidgets 4-20 mA Adapter";
        obj[5251] = "Adaptateur Phidgets 4-20 mA";
        obj[5254] = "Error starting application";
        obj[5255] = "Impossible de d\351marrer l'application";
        obj[5258] = "Reference parameters are only shown if the selected profile has a reference and there is a value for the parameter.";
        obj[5259] = "Les param\350tres de r\351f\351rence ne sont affich\351s que si le profil s\351lectionn\351 poss\350de une r\351f\351rence et qu'une valeur existe pour le param\350tre.";
        obj[5262] = "Error updating roast: {0}";
        obj[5263] = "Erreur lors de la mise \340 jour de la torr\351faction\240: {0}";
    }
}
