/*
 * Supplies French translations to Java's ResourceBundle machinery from one flat array that is
 * built once when the class loads. The static initializer fills that array through two filler
 * methods and only then publishes it in the shared final field; after that, nothing in this class
 * writes to it. lookup finds an English key by double hashing over pairs of slots. handleGetObject
 * hands ResourceBundle the translation, or the first form when a String[] holds plural forms, and
 * getKeys walks the filled key slots in array order. pluralEval turns a count into 0 or 1 to pick
 * a form from such an array, and get_msgid_plural_table lists the English plural texts.
 */
import java.util.ResourceBundle;
import java.util.Enumeration;
import java.util.MissingResourceException;

/**
 * Traductions française
 */
public class Messages_fr extends ResourceBundle {
    /**
     * Flat storage for 2633 key/value slot pairs, 5266 entries in all. A pair whose key slot is
     * null is an empty slot, and lookup treats it as the end of a probe chain. A value is either a
     * String or, for texts with plural forms, a String[] of two forms. The field is private and
     * filled only during class initialization, so lookup and the key enumeration read the same
     * array without locking.
     */
    private static final Object[] table;

    static {
        // The length 5266 must stay equal to twice the modulus 2633 that lookup uses for the home
        // slot, and equal to the bound that lookup and getKeys use for wrapping and stopping.
        // Changing the size means changing all of those constants together, and also the second
        // modulus 2631 that sets the probe step.
        Object[] table_temp = new Object[5266];
        // Part 0 writes indices 0 through 5073 and part 1 writes 5074 through 5263, so the two
        // calls never touch the same slot and swapping their order would not change the resulting
        // table. The JVM caps each method at 64 KB of bytecode, and splitting thousands of
        // assignments over two methods keeps each body smaller than a single initializer holding
        // them all.
        clinit_part_0(table_temp);
        clinit_part_1(table_temp);
        // The array reaches the static field only after both parts have run, so code that reads
        // the field never sees a half-filled table. Because this runs inside class initialization,
        // the JVM also makes the filled contents visible to any other thread that uses the class
        // afterwards.
        table = table_temp;
    }

    // Fills part of the table: each message key sits at an even index, its translation right after it.
    static void clinit_part_0(Object[] table_temp) {
        // Index 0 holds the empty key. Its value at index 1 is the catalog header rather than a
        // user-visible text.
        table_temp[0] =
                "";
        // The header joins its metadata lines with "\n". Its Plural-Forms line declares two forms
        // and the rule n > 1, which is the same rule pluralEval applies in code, so the header and
        // the method must change together.
        table_temp[1] = "Project-Id-Version: roasting-intelligence\n" +
                "Report-Msgid-Bugs-To: \n" +
                "PO-Revision-Date: 2026-09-15 09:12\n" +
                "Last-Translator: \n" +
                "Language-Team: French\n" +
                "Language: fr_FR\n" +
                "MIME-Version: 1.0\n" +
                "Content-Type: text/plain; charset=UTF-8\n" +
                "Content-Transfer-Encoding: 8bit\n" +
                "Plural-Forms: nplurals=2; plural=(n > 1);\n" +
                "X-Crowdin-Project: roasting-intelligence\n" +
                "X-Crowdin-Project-ID: 344383\n" +
                "X-Crowdin-Language: fr\n" +
                "X-Crowdin-File: /master/po/roastingintelligence.pot\n" +
                "X-Crowdin-File-ID: 2475\n";
        // This is the first pair after the header. The gap before it (indices 2 to 7) is one of
        // the empty slots that ends probe chains in lookup.
        table_temp[8] = "Customize roast labels";
        table_temp[9] = "Personnaliser les étiquettes de torréfaction";
        table_temp[10] = "Information";
        table_temp[11] = "Informations";
        table_temp[12] = "Actions, usage and keyboard shortcuts";
        table_temp[13] = "Actions, utilisation et raccourcis clavier";
        table_temp[18] = "Roast notes";
        table_temp[19] = "Commentaires de torréfaction";
        table_temp[20] = "Setting up the next roast (and its reference)";
        table_temp[21] =
                "Configuration de la torréfaction suivante (et de sa référence)";
        table_temp[28] = "Alerts";
        table_temp[29] = "Alertes";
        table_temp[34] = "Charge";
        table_temp[35] = "Chargement";
        // Keys are matched with String.equals, character for character. This key uses the
        // typographic apostrophe U+2019 in "don’t", so a caller passing a straight apostrophe gets
        // null from lookup and falls back to the parent bundle.
        table_temp[36] =
                "You don’t have a roast assigned as the reference for the selected profile.";
        table_temp[37] =
                "Aucune torréfaction n'est assignée comme référence pour le profil sélectionné.";
        // The key escapes straight double quotes around the {0} placeholder. The quotes are
        // literal text, and the placeholder number must survive translation so the same argument
        // array fills both languages.
        table_temp[38] = "Error updating roast \"{0}\"";
        table_temp[39] = "Erreur lors de la mise à jour de la torréfaction «\u00a0{0}\u00a0»";
        table_temp[40] = "This roast did not miss any goals.";
        table_temp[41] = "Cette torréfaction n'a manqué aucun objectif.";
        // Worked lookup for this key: "Top".hashCode() is 84*961 + 111*31 + 112 = 84277, and 84277
        // % 2633 = 21, so the home slot is 21 and the key index is 21 << 1 = 42. That is exactly
        // where this entry sits, so lookup finds it on the first comparison without probing.
        table_temp[42] = "Top";
        table_temp[43] = "Haut";
        table_temp[46] = "Target";
        table_temp[47] = "Cible";
        // The \004 control character joins a context word to the English text. The same English
        // word can therefore have separate entries per context, and a caller must pass the joined
        // string, context plus \004 plus text, for lookup to match.
        table_temp[50] = "Keyboard\004Alt";
        // The value carries no context prefix. Only the key includes the context and \004
        // separator, so the looked-up text is ready to display as is.
        table_temp[51] = "Alt";
        table_temp[52] = "Toggle assistant";
        table_temp[53] = "Activer/désactiver l'assistant";
        table_temp[56] = "Phidgets Isolated Thermocouple Sensor (TMP1100)";
        table_temp[57] = "Capteur thermocouple isolé Phidgets (TMP1100)";
        table_temp[58] = "Slave Id bean temp.";
        table_temp[59] = "ID esclave Temp. du grain";
        table_temp[66] =
                "Export the log files to share with the Pelviria support team";
        table_temp[67] =
                "Exporter les fichiers journaux pour les partager avec l'équipe d'assistance de Pelviria";
        table_temp[78] = "Error setting up measurement source";
        table_temp[79] = "Impossible de configurer la source de mesure";
        // Adjacent string literals joined with + are folded by the Java compiler into one
        // constant. The key therefore includes the blank line written as "\n\n" between its
        // paragraphs, and a caller must pass the identical text with those line breaks to find the
        // translation.
        table_temp[88] =
                "RI always aims to keep its users informed about what is going on. And while most events are relevant, many should be communicated " +
                "to users without the need for them to react.\n" +
                "\n" +
                "That is why in RI 5 we implemented “In-app notifications”: key event information without disruption.";
        table_temp[89] =
                "RI vise toujours à tenir ses utilisateurs informés de ce qui se passe. Et bien que la plupart des événements soient pertinents, beaucoup devraient être communiqués " +
                "aux utilisateurs sans qu'ils aient besoin de réagir.\n" +
                "\n" +
                "C'est pourquoi dans RI 5, nous avons implémenté les « notifications intégrées » : des informations clés sur les événements sans perturbation.";
        table_temp[94] =
                "Show gas curve as comments when there are no more than {0}";
        table_temp[95] =
                "Afficher la courbe des gaz sous forme de commentaires s'il n'y en a pas plus de {0}";
        table_temp[102] =
                "Some slider controls below cannot be set up because there are no defined connectors matching their units (under “Configuration”).";
        table_temp[103] =
                "Certains curseurs de contrôle ci-dessous ne peuvent pas être configurés, car il n'y a pas de connecteurs définis correspondant à leurs unités (sous « Configuration\u00a0»).";
        table_temp[110] =
                "Increase your efficiency by learning new shortcuts:";
        table_temp[111] = "Améliorez votre efficacité en apprenant de nouveaux raccourcis\u00a0:";
        table_temp[114] = "X-axis";
        table_temp[115] = "Axe\u00a0X";
        // Worked lookup: "Close".hashCode() is 65203672, and 65203672 % 2633 = 60, giving key
        // index 120. That matches the index here, so this key is found directly at its home slot.
        table_temp[120] = "Close";
        table_temp[121] = "Fermer";
        // Key and value are the same text. The entry still matters: with it, lookup returns a
        // non-null value, so ResourceBundle does not fall back to the parent bundle or throw
        // MissingResourceException for this key.
        table_temp[122] = "Dutch Master Roaster PLC";
        table_temp[123] = "Dutch Master Roaster PLC";
        table_temp[128] = "Download sync failed";
        table_temp[129] = "Échec de la synchronisation de téléchargement";
        table_temp[130] = "Warning";
        table_temp[131] = "Attention";
        table_temp[136] = "Profile and roast";
        table_temp[137] = "Profil et torréfaction";
        table_temp[138] =
                "Mill City (all versions - Phidgets and PIDs/PLC)";
        table_temp[139] =
                "Mill City (toutes les versions - Phidgets et PIDs/PLC)";
        table_temp[142] = "Minimum airflow";
        table_temp[143] = "Débit d'air minimum";
        table_temp[150] =
                "Do you really want to close the application?";
        table_temp[151] =
                "Voulez-vous vraiment fermer l'application\u00a0?";
        table_temp[152] =
                "There is no matching blend profile for the selected roasts.";
        table_temp[153] =
                "Aucun profil de mélange ne correspond aux torréfactions sélectionnées.";
        table_temp[156] = "Comment";
        table_temp[157] = "Commentaire";
        table_temp[158] = "The System sidebar";
        table_temp[159] = "La barre latérale Système";
        table_temp[162] =
                "Fetching and verifying data from server…";
        table_temp[163] =
                "Récupération et vérification des données depuis le serveur…";
        table_temp[170] = "Chart and comments";
        table_temp[171] = "Graphique et commentaires";
        table_temp[180] =
                "Create your own alerts and get informed when desired conditions are met, through visual chart highlights, chosen sounds, and even in-app notifications.";
        table_temp[181] =
                "Créez vos propres alertes et soyez informé lorsque les conditions souhaitées sont remplies, grâce à des mises en évidence visuelles sur le graphique, des sons choisis, et même des notifications intégrées.";
        // This key and the longer "Rate of Rise (RoR)" key are distinct strings that map to the
        // same French text. Each must be looked up by its own exact English wording.
        table_temp[186] = "Rate of Rise";
        table_temp[187] = "Vitesse de chauffe (RoR)";
        table_temp[188] = "Weight";
        table_temp[189] = "Poids";
        table_temp[190] =
                "Are you experiencing any issues? Submit a ticket to our team. We’ll answer as soon as possible.";
        table_temp[191] =
                "Vous rencontrez des problèmes\u00a0? Envoyez un ticket à notre équipe. Nous vous répondrons dans les plus brefs délais.";
        table_temp[192] = "Machine connection lost";
        table_temp[193] = "Connexion à la machine perdue";
        table_temp[196] = "Integer (16-bit)";
        table_temp[197] = "Nombre entier (16-bit)";
        table_temp[200] =
                "Your session has expired or is invalid!\nPlease log in again to restore connectivity.";
        table_temp[201] =
                "Votre session a expiré ou n'est pas valide !\nVeuillez vous reconnecter pour rétablir la connectivité.";
        table_temp[204] = "Group, profile and roast";
        table_temp[205] = "Groupe, profil et torréfaction";
        table_temp[216] = "Slider controls";
        table_temp[217] = "Curseurs de contrôle";
        table_temp[220] =
                "Adjust your interface using RI's dividers";
        table_temp[221] =
                "Ajustez votre interface en utilisant les séparateurs de RI";
        table_temp[224] = "End time";
        table_temp[225] = "Heure de fin";
        table_temp[230] = "Reset timer";
        table_temp[231] = "Réinitialiser le minuteur";
        table_temp[234] = "Drum temp.";
        table_temp[235] = "Temp. du tambour";
        table_temp[236] =
                "Select a blend profile that matches your roast selection and how much of each roast to blend, or the total blend weight. " +
                "A blend profile and at least 2 roasts weight are required.";
        table_temp[237] =
                "Sélectionnez un profil de mélange qui correspond à votre sélection de torréfaction et combien de chaque torréfaction à mélanger, ou le poids total du mélange. " +
                "Un profil de mélange et au moins 2 poids de torréfactions sont requis.";
        table_temp[238] = "Enable replay feature";
        table_temp[239] = "Activer la fonction relecture";
        table_temp[248] = "Time expression";
        table_temp[249] = "Expression de temps";
        table_temp[250] = "Daily";
        table_temp[251] = "Quotidiennement";
        table_temp[258] = "Width";
        table_temp[259] = "Largeur";
        table_temp[266] = "Keyboard shortcuts";
        table_temp[267] = "Raccourcis clavier";
        table_temp[270] = "Mark as reference";
        table_temp[271] = "Marquer comme profil de référence";
        // The "\n" inside the key is part of the text to match, and the translation keeps a line
        // break in the matching place, so a two-line label stays two lines in French.
        table_temp[274] = "Roasted\nbatches";
        table_temp[275] = "Torréfactions\nterminées";
        table_temp[280] = "Phidgets Thermocouple Sensor (1048)";
        table_temp[281] = "Capteur thermocouple Phidgets (1048)";
        table_temp[284] =
                "Creation of blend with profile “{0}” cancelled: ";
        table_temp[285] =
                "Création du mélange avec le profil «\u00a0{0}\u00a0» annulée : ";
        table_temp[292] = "Phidgets/Delta controls (USB port on the back)";
        table_temp[293] =
                "Commandes Phidgets/Delta (port USB à l'arrière)";
        table_temp[294] =
                "The following machine was deleted from the web platform: {0}";
        table_temp[295] =
                "La machine suivante a été supprimée de la plateforme web : {0}";
        table_temp[298] =
                "Only display reference values and (if applicable) smart goal ranges.";
        table_temp[299] =
                "Afficher uniquement les valeurs de référence et (le cas échéant) les plages d'objectifs intelligents.";
        // Worked lookup: "Port".hashCode() is 80*29791 + 111*961 + 114*31 + 116 = 2493601, and
        // 2493601 % 2633 = 150, so the key index is 300, the slot used here. The value equals the
        // key because the French word is the same.
        table_temp[300] = "Port";
        table_temp[301] = "Port";
        table_temp[302] = "Bean temp.";
        table_temp[303] = "Temp. du grain";
        table_temp[304] = "Cogen PLC (V1)";
        table_temp[305] = "PLC Cogen (V1)";
        table_temp[312] = "Reference overview";
        table_temp[313] = "Aperçu de référence";
        table_temp[318] = "Time";
        table_temp[319] = "Temps";
        table_temp[320] =
                "Click anywhere on the chart to add a comment.";
        table_temp[321] =
                "Cliquez n'importe où sur le graphique pour ajouter un commentaire.";
        table_temp[330] =
                "Transducer 7 wc (IR series on natural gas)";
        table_temp[331] =
                "Transducteur 7\u00a0wc (série\u00a0IR au gaz naturel)";
        // This is a single-form entry, not a plural array. The French covers both counts with the
        // "(s)" suffix instead of choosing a form, so the caller formats {0} into one fixed
        // sentence whatever the count.
        table_temp[334] = "Every {0} roasted";
        table_temp[335] = "Chaque {0} torréfié(s)";
        table_temp[338] = "Removing connector";
        table_temp[339] = "Suppression du connecteur";
        table_temp[358] = "Appears ~3 minutes before first crack.";
        table_temp[359] = "Apparaît environ 3 minutes avant le premier crack.";
        table_temp[366] = "Cogen PLC (V2)";
        table_temp[367] = "PLC Cogen (V2)";
        table_temp[368] = "Edit an entry";
        table_temp[369] = "Modifier une entrée";
        table_temp[370] = "Detailed (up to 12 slots)";
        table_temp[371] = "Détaillé (jusqu'à 12 connecteurs)";
        table_temp[372] = "Smart roast completed";
        table_temp[373] = "Torréfaction intelligente terminée";
        table_temp[376] = "Web service URL";
        table_temp[377] = "URL du service en ligne";
        table_temp[392] = "Print blend label";
        table_temp[393] = "Imprimer une étiquette de mélange";
        table_temp[402] = "Development time";
        table_temp[403] = "Temps de développement";
        table_temp[412] = "Start weight";
        table_temp[413] = "Poids initial";
        table_temp[416] = "Support";
        table_temp[417] = "Assistance";
        table_temp[418] =
                "Automatically use the profile's replacement lots when available";
        table_temp[419] =
                "Utiliser automatiquement les lots de remplacement du profil lorsqu'ils sont disponibles";
        table_temp[424] = "Hints";
        table_temp[425] = "Astuces";
        table_temp[426] = "Smart replay";
        table_temp[427] = "Répétition intelligente";
        table_temp[428] = "Maximum airflow";
        table_temp[429] = "Débit d'air maximum";
        table_temp[438] = "Roast value 1";
        table_temp[439] = "Couleur torréfaction 1";
        table_temp[440] = "Roast value 2";
        table_temp[441] = "Couleur torréfaction 2";
        table_temp[444] =
                "Please contact us if you have problems to obtain an up-to-date version of the Roasting Intelligence software.";
        table_temp[445] =
                "N'hésitez pas à nous contacter si vous avez le moindre problème pour obtenir une version à jour du logiciel Roasting\u00a0Intelligence.";
        table_temp[446] = "Chart";
        table_temp[447] = "Graphique";
        table_temp[450] = "A known feature is now more robust: Replay Sliders";
        table_temp[451] =
                "Une fonctionnalité connue est maintenant plus robuste\u00a0: Répéter les curseurs";
        table_temp[452] = "Channel";
        table_temp[453] = "Canal";
        table_temp[456] = "goal";
        // A String[] value holds the two French plural forms. handleGetObject returns index 0,
        // "objectif". A caller that calls lookup itself and indexes by pluralEval gets "objectif"
        // for n = 0 or 1 and "objectifs" for n = 5. The matching English plural "goals" is the
        // first entry of get_msgid_plural_table.
        table_temp[457] = new String[]{"objectif", "objectifs"};
        table_temp[464] = "Parameters";
        table_temp[465] = "Paramètres";
        table_temp[474] = "Force start";
        table_temp[475] = "Forcer le démarrage";
        table_temp[476] = "Sampling interval (seconds)";
        table_temp[477] = "Intervalle d'échantillonnage (secondes)";
        table_temp[478] = "Roast";
        table_temp[479] = "Torréfaction";
        table_temp[480] = "User interface improvements";
        table_temp[481] = "Améliorations de l'interface utilisateur";
        table_temp[484] = "Subject";
        table_temp[485] = "Objet";
        table_temp[486] = "All";
        table_temp[487] = "Toutes";
        table_temp[488] = "No comments to display";
        table_temp[489] = "Aucun commentaire à afficher";
        table_temp[490] = "Available connectors";
        table_temp[491] = "Connecteurs disponibles";
        table_temp[492] = "Discard";
        table_temp[493] = "Ignorer";
        table_temp[498] = "Triggered when increasing";
        table_temp[499] = "Déclenché lors de l'augmentation";
        table_temp[502] = "IMF PLC";
        table_temp[503] = "PLC IMF";
        table_temp[506] = "Customize";
        table_temp[507] = "Personnaliser";
        table_temp[508] =
                "User does not have permission to use Roasting Intelligence.";
        table_temp[509] =
                "L'utilisateur n'a pas la permission d'utiliser Roasting Intelligence.";
        table_temp[510] = "An unsynchronized file is still waiting for upload!";
        // The singular form has no {0}, so when this array is indexed for n = 1 any argument
        // passed is simply not shown. For n = 4, pluralEval gives 1 and the second form formats as
        // "4 fichiers non synchronisés ...".
        table_temp[511] =
                new String[]{"Un fichier non synchronisé est en attente de téléversement\u00a0!",
                "{0} fichiers non synchronisés sont en attente de téléversement\u00a0!"};
        table_temp[516] =
                "To start your roast, please select a profile";
        table_temp[517] =
                "Pour commencer votre torréfaction, sélectionnez un profil";
        table_temp[522] = "• Aborted roasts: started, aborted and not uploaded.";
        table_temp[523] = "• Torréfactions annulées : démarrées, annulées et non téléversées.";
        // Worked lookup: "Gas".hashCode() is 71*961 + 97*31 + 115 = 71353, and 71353 % 2633 = 262,
        // so the key index is 524. That is this slot, so no probing is needed.
        table_temp[524] = "Gas";
        table_temp[525] = "Gaz";
        table_temp[528] = "Other temp.";
        table_temp[529] = "Temp. autre";
        table_temp[544] = "Reference curve";
        table_temp[545] = "Courbe de référence";
        table_temp[546] = "No printer found!";
        table_temp[547] = "Aucune imprimante trouvée\u00a0!";
        table_temp[550] = "Airflow control";
        table_temp[551] = "Contrôle de la ventilation";
        table_temp[554] = "Test";
        table_temp[555] = "Test";
        table_temp[556] = "Other end temp.";
        table_temp[557] = "Autre temp. de fin";
        table_temp[570] = "Landscape";
        table_temp[571] = "Paysage";
        // Several sound names share the context "Name of a sound", each joined to its label by
        // \004. The context keeps these labels apart from any other key that uses the same English
        // words.
        table_temp[576] = "Name of a sound\004Informative 1";
        table_temp[577] = "Informatif 1";
        // The key ends with a space and three periods, while the value uses the single ellipsis
        // character. Only the key has to match the caller's text exactly; the value's punctuation
        // is free.
        table_temp[578] = "Syncing ...";
        table_temp[579] = "Synchronisation en cours…";
        table_temp[588] =
                "Authorization failed! Please try to login again.";
        table_temp[589] =
                "Autorisation échouée ! Veuillez réessayer de vous connecter.";
        table_temp[592] = "Data bits";
        table_temp[593] = "Bits de données";
        table_temp[594] = "Other goals";
        table_temp[595] = "Autres objectifs";
        table_temp[606] = "Activity insights about roasting data";
        table_temp[607] = "Aperçus d'activité sur les données de torréfaction";
        table_temp[610] = "Decrease gas control by 1%";
        table_temp[611] = "Réduire le contrôle du gaz de 1\u00a0%";
        table_temp[616] =
                "Once batches are roasted, edit their information, print their roast labels, mark them as reference and more.";
        table_temp[617] =
                "Une fois les lots torréfiés, modifiez leurs informations, imprimez leurs étiquettes de torréfaction, marquez-les comme référence et plus encore.";
        table_temp[618] = "Customize your Slider controls layout";
        table_temp[619] = "Personnalisez la disposition de vos curseurs de contrôle";
        table_temp[624] = "Show control buttons";
        table_temp[625] = "Afficher les boutons de contrôle";
        table_temp[626] =
                "The login to Roasting Intelligence {0} is performed through the browser via the Pelviria web platform.";
        table_temp[627] =
                "La connexion à Roasting Intelligence {0} s'effectue via le navigateur par le biais de la plateforme web Pelviria.";
        table_temp[630] = "Instructions for blending post-roast manually";
        table_temp[631] =
                "Instructions pour mélanger manuellement après torréfaction";
        table_temp[634] = "Finish roasting";
        table_temp[635] = "Terminer la torréfaction";
        table_temp[648] = "Demo curve";
        table_temp[649] = "Courbe de démonstration";
        table_temp[654] = "Toggle full-screen mode";
        table_temp[655] = "Basculer en mode plein écran";
        table_temp[658] = "Small";
        table_temp[659] = "Petit";
        table_temp[662] = "Fan speed";
        table_temp[663] = "Vitesse de ventilateur";
        table_temp[664] = "Authentication failed!";
        table_temp[665] = "Authentification échouée !";
        table_temp[666] =
                "Slider controls: More flexibility & precision";
        table_temp[667] =
                "Curseurs de contrôle : plus de flexibilité et de précision";
        // HTML markup is part of both texts. {0} sits inside the href attribute and {1}, {2}
        // inside <i> tags, and the translation keeps all three placeholders inside the same tags
        // so each argument lands in the same markup.
        table_temp[668] =
                "<a href=\"{0}\">Multi-barrel setups</a> additionally require <i>{1}</i> and <i>{2}</i>.";
        table_temp[669] =
                "<a href=\"{0}\">Les configurations multi-tambours</a> nécessitent également <i>{1}</i> et <i>{2}</i>.";
        table_temp[674] = "Pressure at 100% [Pa]";
        table_temp[675] = "Pression à 100 % [Pa]";
        table_temp[678] = "Enable";
        table_temp[679] = "Activer";
        table_temp[682] = "Recommended";
        table_temp[683] = "Recommandé";
        table_temp[684] =
                "At the top of the main menu, you’ll find the <b>Pelviria button</b>. Clicking it gives you access to key system information, " +
                "including the logged-in  user, last synchronization time, system version, and available updates.";
        table_temp[685] =
                "En haut du menu principal, vous trouverez le <b>bouton Pelviria</b>. En cliquant dessus, vous accédez aux informations clés du système, " +
                "notamment l'utilisateur connecté, l'heure de la dernière synchronisation, la version du système et les mises à jour disponibles.";
        table_temp[692] =
                "Unexpected error occurred! Contact support for help.";
        table_temp[693] =
                "Une erreur inattendue est survenue ! Contactez l'assistance pour obtenir de l'aide.";
        table_temp[694] = "Enable self-turn-off timer once activated";
        table_temp[695] = "Activer la minuterie d'arrêt automatique une fois activée";
        table_temp[696] = "Start time";
        table_temp[697] = "Heure de début";
        table_temp[698] = "New version downloaded";
        table_temp[699] = "Nouvelle version téléchargée";
        table_temp[706] =
                "Value must not be blank and must be between {0} and {1} characters long";
        table_temp[707] =
                "La valeur ne doit pas être vide et doit comporter entre {0} et {1} caractères";
        table_temp[714] =
                "Click anywhere on the chart to add a comment";
        table_temp[715] =
                "Cliquez n'importe où sur le graphique pour ajouter un commentaire";
        table_temp[724] = "Carmomaq PLC (over Network)";
        table_temp[725] = "Carmomaq PLC (via réseau)";
        table_temp[732] = "Unknown host!";
        table_temp[733] = "Hôte inconnu\u00a0!";
        table_temp[734] = "Show created blends";
        table_temp[735] = "Afficher les mélanges créés";
        table_temp[736] = "Comment at:";
        table_temp[737] = "Ajouter un commentaire à\u00a0:";
        table_temp[740] = "Manually blend selected roasts";
        table_temp[741] = "Mélanger manuellement les torréfactions sélectionnées";
        table_temp[742] = "Clear";
        table_temp[743] = "Effacer";
        table_temp[758] =
                "Enhanced feature: Customizable alerts";
        table_temp[759] =
                "Fonctionnalité améliorée : alertes personnalisables";
        table_temp[760] =
                "Finalize and upload the current roast";
        table_temp[761] =
                "Finaliser et téléverser la torréfaction actuelle";
        table_temp[762] =
                "The blend “{0}” was created and uploaded to our servers";
        table_temp[763] =
                "Le mélange «\u00a0{0}\u00a0» a été créé et téléversé sur nos serveurs";
        table_temp[764] = "Name of a sound\004Warning 3";
        table_temp[765] = "Avertissement 3";
        table_temp[766] = "Name of a sound\004Warning 4";
        table_temp[767] = "Avertissement 4";
        table_temp[768] = "Name of a sound\004Warning 5";
        table_temp[769] = "Avertissement 5";
        table_temp[770] =
                "Switch controls: more remote control from RI";
        table_temp[771] =
                "Contrôles de commutation : plus de contrôle à distance depuis RI";
        table_temp[776] = "Weight loss";
        table_temp[777] = "Perte de poids";
        table_temp[778] = "Today's production";
        table_temp[779] = "Production du jour";
        table_temp[780] = "Schuilenburg PLC";
        table_temp[781] = "Schuilenburg API";
        table_temp[790] = "Machine deleted";
        table_temp[791] = "Machine supprimée";
        table_temp[792] = "Results";
        table_temp[793] = "Résultats";
        table_temp[796] =
                "Some curves range past the end time of the roast and will be cropped!\nDo you want to proceed and trim the curves?";
        table_temp[797] =
                "Certaines courbes se prolongent au-delà du temps de fin et vont être tronquées\u00a0! Voulez-vous continuer et tronquer les courbes ?";
        table_temp[804] = "Maximum drum speed";
        table_temp[805] = "Vitesse de tambour maximum";
        table_temp[808] = "Rate of Rise (RoR) settings";
        table_temp[809] = "Réglages de la vitesse de chauffe (RoR)";
        table_temp[810] =
                "Temperature-based auto-start and end of roast";
        table_temp[811] =
                "Démarrage et fin automatiques de torréfaction en fonction de la température";
        table_temp[812] = "Sound alert";
        table_temp[813] = "Alerte sonore";
        // The "+" standing alone on its own line is still ordinary concatenation of constants. The
        // key is one string that contains the "\n\n" paragraph break.
        table_temp[814] =
                "While diligent workflows may require one to have all pre-blend profiles defined in C-SAR, with specific ratios set for each of the green inventory components, they also require some degree of flexibility.\n"
                        +
                        "\n" +
                        "In RI5, when using pre-blend profiles, the “Next roast” values will be pre-filled but users will be able to adjust them if necessary.";
        table_temp[815] =
                "Si les flux de travail diligents peuvent exiger que tous les profils de pré-mélange soient définis dans C-SAR, avec des ratios spécifiques définis pour chacun des composants de l'inventaire de café vert, ils exigent également un certain degré de flexibilité.\n"
                        +
                        "\n" +
                        "Dans RI5, quand vous utilisez des profils de pré-mélange, les valeurs «\u00a0Torréfaction suivante\u00a0» seront pré-remplies, mais les utilisateurs pourront les ajuster si nécessaire.";
        table_temp[826] =
                "Permission denied. Contact your group administrator and verify that you have access to the group.";
        table_temp[827] =
                "Permission refusée. Contactez l'administrateur de votre groupe et vérifiez que vous avez accès au groupe.";
        table_temp[830] = "Instructions for blending using a profile";
        table_temp[831] =
                "Instructions pour mélanger à l'aide d'un profil";
        table_temp[834] = "Select measurements";
        table_temp[835] = "Sélectionner les mesures";
        table_temp[844] = "Upload sync successful";
        table_temp[845] = "Synchronisation de téléversement réussie";
        // In MessageFormat pattern syntax, {0,number,#0} formats a number with the DecimalFormat
        // pattern "#0": at least one digit, no grouping and no fraction digits. For example, 3 and
        // 12 give "Notification 3 sur 12", 1234 prints as "1234", and 2.5 rounds half-even to "2".
        table_temp[846] = "Notification {0,number,#0} of {1,number,#0}";
        table_temp[847] = "Notification {0,number,#0} sur {1,number,#0}";
        table_temp[848] =
                "Waiting for login at {0} ...";
        table_temp[849] =
                "En attente de connexion sur {0}…";
        table_temp[852] = "Before";
        table_temp[853] = "Avant";
        table_temp[854] = "Add color change comment";
        table_temp[855] =
                "Ajouter un commentaire sur le changement de couleur";
        table_temp[856] = "Select machine";
        table_temp[857] = "Sélectionner une machine";
        // {0,time,mm:ss} formats its argument as two-digit minutes and seconds. For example, a
        // time 95 seconds past the hour prints as "01:35 Temps".
        table_temp[858] = "{0,time,mm:ss} Time";
        table_temp[859] = "{0,time,mm:ss} Temps";
        table_temp[862] = "No alerts to display";
        table_temp[863] = "Aucune alerte à afficher";
        table_temp[866] = "Clean";
        table_temp[867] = "Effacer";
        table_temp[868] = "Charts";
        table_temp[869] = "Graphiques";
        table_temp[872] = "Mark on reference's temp.";
        table_temp[873] = "Marquer sur la température de la référence.";
        table_temp[874] = "Post-roast blend profile";
        table_temp[875] = "Profil de mélange après torréfaction";
        table_temp[876] =
                "Keep track of the system status and troubleshoot if you experience issues.";
        table_temp[877] =
                "Surveillez l'état du système et résolvez les problèmes si vous rencontrez des difficultés.";
        table_temp[882] =
                "Use it to reproduce profiles recorded with slider controls. You can always take charge at any moment by turning the replay off.";
        table_temp[883] =
                "Utilisez l'option pour reproduire des profils enregistrés avec des curseurs de contrôle. Vous pouvez à tout moment reprendre la main en désactivant la répétition.";
        table_temp[884] =
                "The installed Phidgets driver ({0}) is older than the minimum recommended version ({1})!";
        table_temp[885] =
                "Le pilote de Phidgets installé ({0}) est plus ancien que la version minimum recommandée ({1}) !";
        table_temp[890] = "SYNCED";
        table_temp[891] = "SYNCHRONISÉ";
        table_temp[892] = "Attach sidebar";
        table_temp[893] = "Attacher la barre latérale";
        table_temp[894] =
                "Abort roasting and discard the current roast";
        table_temp[895] =
                "Annuler la torréfaction et jeter celle en cours";
        table_temp[900] =
                "Slider controls have greatly improved roasters' workflow, and we're making them even better!\n" +
                "\n" +
                "Now, you can enter values directly, customize +/- button placement, and even detach sliders for multi-screen setups. " +
                "More control, your way!";
        table_temp[901] =
                "Les curseurs de contrôle ont considérablement amélioré le flux de travail des torréfacteurs, et nous les rendons encore meilleurs !\n" +
                "\n" +
                "Maintenant, vous pouvez saisir directement des valeurs, personnaliser le placement des boutons +/-, et même détacher les curseurs pour les configurations multi-écrans. " +
                "Plus de contrôle, à votre façon !";
        table_temp[904] = "Roast playerbar";
        table_temp[905] = "Barre d'action de torréfaction";
        table_temp[906] = "Alert for";
        table_temp[907] = "Alerte pour";
        table_temp[908] =
                "Error setting up measurement source: {0}";
        table_temp[909] =
                "Impossible de configurer la source de mesure\u00a0: {0}";
        table_temp[912] =
                "Once you’ve finished roasting multiple batches, you can now blend them directly in the software. Create blends manually or by " +
                "following a post-roast blend profile, and easily visualize how much roasted coffee is available for future blends.";
        table_temp[913] =
                "Désormais, une fois la torréfaction de plusieurs lots terminée, vous pouvez les mélanger directement dans le logiciel. " +
                "Créez des mélanges manuellement ou en suivant un profil de mélange post-torréfaction, et visualisez facilement la quantité de café torréfié disponible pour les futurs mélanges.";
        table_temp[918] =
                "Voltage divider (All models since 2018)";
        table_temp[919] =
                "Diviseur de tension (tous les modèles depuis 2018)";
        table_temp[924] = "Reset temperatures";
        table_temp[925] = "Réinitialiser les températures";
        table_temp[932] = "IP-CC PLC";
        table_temp[933] = "IP-CC PLC";
        table_temp[938] = "Target (relative)";
        table_temp[939] = "Cible (relative)";
        table_temp[948] = "Slave Id inlet temp.";
        table_temp[949] = "ID esclave Temp. d'entrée";
        table_temp[950] = "No sound selected (muted)";
        table_temp[951] = "Aucun son sélectionné (muet)";
        table_temp[952] = "No profile";
        table_temp[953] = "Aucun profil";
        table_temp[958] = "You can read our manual to learn more about the Rate of Rise:";
        table_temp[959] = "Vous pouvez lire notre manuel pour en apprendre plus sur la vitesse de chauffe (RoR) :";
        table_temp[966] =
                "The roasting data has been copied to the system clipboard! Save it to a file to preserve it.";
        table_temp[967] =
                "Les données de torréfaction ont été copiées dans le presse-papiers\u00a0! Enregistrez-les dans un fichier pour les conserver.";
        table_temp[970] =
                "Waiting for the hopper to be opened!";
        table_temp[971] =
                "En attente de l'ouverture de la trémie !";
        table_temp[976] = "Blends download sync failed";
        table_temp[977] = "Échec de la synchronisation du téléchargement des mélanges";
        table_temp[978] =
                "Smooth RoR (live) and temperature (on sync) curves";
        table_temp[979] =
                "Lisser les courbes RoR (en direct) et de température (lors de la synchronisation)";
        table_temp[984] =
                "The selected profile must have a reference value assigned for the parameter.";
        table_temp[985] =
                "Le profil sélectionné doit avoir une valeur de référence assignée pour le paramètre.";
        table_temp[994] = "Temperature unit";
        table_temp[995] = "Unité de température";
        table_temp[996] = "Error saving live goals";
        table_temp[997] = "Erreur lors de l'enregistrement des objectifs en direct";
        table_temp[998] =
                "Maximum value must be a positive value";
        table_temp[999] =
                "La valeur maximum doit être positive";
        table_temp[1000] = "Submit";
        table_temp[1001] = "Envoyer";
        table_temp[1004] = "Reference parameter";
        table_temp[1005] = "Paramètre de référence";
        table_temp[1008] = "Online help";
        table_temp[1009] = "Aide en ligne";
        table_temp[1010] = "Log";
        table_temp[1011] = "Journal";
        table_temp[1012] =
                "Except Turning point, First/Second crack, Color change. The option cleans the chart as the roast progresses.";
        table_temp[1013] =
                "Sauf Point de balance, Premier/Second crack, Changement de couleur. L'option permet de nettoyer le graphique au fur et à mesure de la torréfaction.";
        table_temp[1020] = "Database";
        table_temp[1021] = "Base de données";
        table_temp[1028] = "Green coffee";
        table_temp[1029] = "Café vert";
        table_temp[1034] = "end";
        table_temp[1035] = "fin";
        table_temp[1036] = "Name of a sound\004Informative 3";
        table_temp[1037] = "Informatif 3";
        table_temp[1038] = "Dev. time ratio";
        table_temp[1039] = "Ratio temps dév.";
        table_temp[1040] = "Name of a sound\004Informative 4";
        table_temp[1041] = "Informatif 4";
        table_temp[1052] = "Dismiss a triggered alert";
        table_temp[1053] = "Ignorer une alerte déclenchée";
        table_temp[1056] = "Batches";
        table_temp[1057] = "Broches";
        table_temp[1058] = "Bean";
        table_temp[1059] = "Grain";
        table_temp[1070] = "Stirrer";
        table_temp[1071] = "Agitateur";
        table_temp[1074] = "Select another machine";
        table_temp[1075] = "Sélectionner une autre machine";
        table_temp[1084] = "Name";
        table_temp[1085] = "Nom";
        table_temp[1086] =
                "Defines the reference size used to proportionally scale every section.";
        table_temp[1087] =
                "Définit la taille de référence utilisée pour redimensionner proportionnellement chaque section.";
        table_temp[1088] = "Water activity";
        table_temp[1089] = "Activité de l'eau";
        table_temp[1100] = "Show machine controls";
        table_temp[1101] = "Afficher les contrôles de la machine";
        table_temp[1102] = "Select source ...";
        table_temp[1103] = "Sélectionnez la source…";
        table_temp[1110] = "Reference roast";
        table_temp[1111] = "Torréfaction de référence";
        table_temp[1112] =
                "When you assign a roast as a reference, you will see information like statistics, goals, comments and more.";
        table_temp[1113] =
                "Quand vous assignez une torréfaction en référence, vous pouvez voir des informations comme les statistiques, les objectifs, les commentaires et bien plus encore.";
        table_temp[1116] = "Pre-roasting";
        table_temp[1117] = "Pré-torréfaction";
        table_temp[1120] = "Probat PLC";
        table_temp[1121] = "PLC Probat";
        table_temp[1124] =
                "Some sections of the interface can be resized. Drag dividers to resize the interface to your needs. If needed, double-click to reset. " +
                "Adjust the space for your Next roast section, measurement readout values, and reference box during roasting. Discover the dividers by " +
                "hovering over them as they change color, making them easy to locate.";
        table_temp[1125] =
                "Certaines sections de l'interface peuvent être redimensionnées. Faites glisser les séparateurs pour ajuster à vos besoins. Si nécessaire, double-cliquez pour réinitialiser. " +
                "Ajustez l'espace pour votre section Prochaine torréfaction, les valeurs d'affichage des mesures et la boîte de référence pendant la torréfaction. Découvrez les séparateurs en passant la souris dessus, ils changent de couleur, ce qui les rend faciles à localiser.";
        table_temp[1126] = "First crack";
        table_temp[1127] = "Premier crack";
        table_temp[1134] =
                "The synchronization could not be completed at the moment. Please, try again later or check for more information on the System sidebar.";
        table_temp[1135] =
                "La synchronisation n'a pas pu être complétée pour le moment. Veuillez réessayer plus tard ou consulter la barre latérale Système pour obtenir plus d'informations.";
        table_temp[1136] =
                "Enable the use of “Parameters and goals” box";
        table_temp[1137] =
                "Activer l'utilisation de la zone « Paramètres et objectifs »";
        table_temp[1142] = "Base font size";
        table_temp[1143] = "Taille de police de base";
        table_temp[1144] = "Storage format temperatures";
        table_temp[1145] = "Format de stockage des températures";
        table_temp[1152] = "IMF PLC (with controls)";
        table_temp[1153] = "IMF PLC (avec contrôles)";
        table_temp[1158] = "Between batch time";
        table_temp[1159] = "Temps entre broches";
        table_temp[1164] = "Sidebar";
        table_temp[1165] = "Barre latérale";
        table_temp[1166] = "Your production is up to date";
        table_temp[1167] = "Votre production est à jour";
        table_temp[1168] = "Alert feedback";
        table_temp[1169] = "Retour d'alerte";
        table_temp[1180] = "Minimum value required";
        table_temp[1181] = "Valeur minimum requise";
        table_temp[1184] = "Text comment";
        table_temp[1185] = "Commentaire texte";
        table_temp[1188] = "Custom";
        table_temp[1189] = "Personnalisé";
        table_temp[1190] = "Custom control";
        table_temp[1191] = "Contrôle personnalisé";
        table_temp[1192] = "MCR Series (data port on control panel)";
        table_temp[1193] =
                "MCR Series (port de données sur le panneau de commande)";
        table_temp[1194] =
                "Professional subscription required for smart goals. <b>Talk with your account manager to know more benefits of upgrading</b>";
        table_temp[1195] =
                "Les objectifs intelligents nécessitent un abonnement professionnel. <b>Parlez-en à votre gestionnaire de compte pour en apprendre plus sur les avantages de la mise à niveau</b>";
        table_temp[1198] = "Y-axis";
        table_temp[1199] = "Axe\u00a0Y";
        table_temp[1200] = "Roast technician";
        table_temp[1201] = "Torréfacteur";
        table_temp[1208] = "Error loading Phidget driver!";
        table_temp[1209] = "Impossible de charger le pilote Phidget\u00a0!";
        table_temp[1214] = "Done";
        table_temp[1215] = "Terminé";
        table_temp[1216] = "Pressure";
        table_temp[1217] = "Pression";
        table_temp[1220] =
                "This roast seems to have run past the set time! You may want to stop roasting.";
        table_temp[1221] =
                "Cette torréfaction semble avoir dépassé le temps maximum paramétré ! Vous voudrez peut-être arrêter la torréfaction.";
        table_temp[1222] =
                "The data from server cannot not be fetched or verified.";
        table_temp[1223] =
                "Les données du serveur ne peuvent pas être récupérées ou vérifiées.";
        table_temp[1230] =
                "Detect start when temperature drops by";
        table_temp[1231] =
                "Détecter le début quand la température diminue de";
        table_temp[1232] =
                "Select the profile and batch size for the upcoming roast, as well as the green inventory lots involved. If the available weight of the green lots " +
                "is less than the start weight for the batch, RI will inform you without interfering if you wish to go ahead.\n" +
                "\n" +
                "Customize the information to be shown about the reference set for the selected profile.";
        table_temp[1233] =
                "Sélectionnez le profil et la taille de la broche pour la torréfaction à venir, ainsi que les lots d'inventaire de café vert concernés. Si le poids disponible des lots de café vert " +
                "est inférieur au poids de départ de la broche, le RI vous informera sans interférer si vous souhaitez continuer.\n" +
                "\n" +
                "Personnalisez les informations à afficher sur le jeu de référence pour le profil sélectionné.";
        table_temp[1236] = "Logging in ...";
        table_temp[1237] = "Connexion en cours…";
        table_temp[1238] =
                "Drag and drop items from the left side onto the template to configure your label for printing. Sections with subdivisions (e.g. B.1, B.2, B.3) " +
                "will automatically fill in empty space should they contain less than the maximum amount of information. Empty sections will be ignored and not " +
                "use any space on the label.";
        table_temp[1239] =
                "Pour configurer une étiquette pour l'impression, faites glisser et déposez les éléments à gauche sur le modèle. Les sections avec des sous-sections (par exemple B.1, B.2, B.3) " +
                "contenant moins que la quantité maximale d'informations rempliront automatiquement l'espace vide. Les sections vides seront ignorées et n'occuperont pas d'espace sur l'étiquette.";
        table_temp[1246] = "Roast value";
        table_temp[1247] = "Couleur torréfaction";
        table_temp[1258] =
                "A roast is in progress! Do you really want to close the application?";
        table_temp[1259] =
                "Une torréfaction est en cours\u00a0! Voulez-vous vraiment fermer l'application\u00a0?";
        table_temp[1270] = "UNSYNCED";
        table_temp[1271] = "NON SYNCHRONISÉ";
        table_temp[1276] = "Diedrich PLC";
        table_temp[1277] = "Diedrich PLC";
        table_temp[1280] = "Dongyi / Yoshan PIDs";
        table_temp[1281] = "PID Dongyi / Yoshan";
        table_temp[1284] = "Keyboard\004Esc";
        table_temp[1285] = "Échap";
        table_temp[1288] =
                "Between batch protocols help you roast more consistently. You can also evaluate them afterwards with the Roast Compare report.";
        table_temp[1289] =
                "Les protocoles d'entre broches vous aident à obtenir une torréfaction plus homogène. Vous pouvez également les évaluer a posteriori avec le rapport de comparaison de torréfaction.";
        table_temp[1290] = "Profile:";
        table_temp[1291] = "Profil\u00a0:";
        table_temp[1294] = "In progress";
        table_temp[1295] = "En cours";
        table_temp[1300] =
                "PLC with legacy software version (no floating point support)";
        table_temp[1301] =
                "PLC avec version ancienne du logiciel (pas de prise en charge des virgules flottantes)";
        table_temp[1304] = "Constant bean temp.";
        table_temp[1305] = "Temp. grain constante";
        table_temp[1312] = "Add second crack comment";
        table_temp[1313] = "Ajouter un commentaire sur le deuxième crack";
        table_temp[1316] = "Floating-point (32-bit)";
        table_temp[1317] = "Virgule flottante (32-bit)";
        table_temp[1330] =
                "Remember: the minimum and maximum values of the RoR will be affected by the “Time expression” setting found under “Rate of Rise (RoR)”.";
        table_temp[1331] =
                "N'oubliez pas : Les valeurs minimum et maximum du RoR seront affectées par le paramètre «\u00a0Expression de temps\u00a0» trouvé sous «\u00a0Vitesse de chauffe (RoR)\u00a0».";
        table_temp[1332] =
                "Sorry, could not save roasting data. You may not have write access to the data directory. Please check.";
        table_temp[1333] =
                "Désolés, nous n'avons pas réussi à enregistrer les données de torréfaction. Vous n'avez peut-être pas d'accès en écriture au répertoire requis. Vérifiez vos droits d'accès.";
        table_temp[1334] = "Stop bits";
        table_temp[1335] = "Bits d'arrêt";
        table_temp[1336] = "User permissions have been changed";
        table_temp[1337] =
                "Les autorisations de l'utilisateur ont été modifiées";
        table_temp[1340] = "Large";
        table_temp[1341] = "Grand";
        table_temp[1344] = "Alerts volume";
        table_temp[1345] = "Volume des alertes";
        table_temp[1348] = "Smart goals";
        table_temp[1349] = "Objectifs intelligents";
        table_temp[1352] =
                "Your current application version ({0}) is lower than the recommended version ({1})!\n" +
                "Please install an update from {2}!";
        table_temp[1353] =
                "Votre version de l'application ({0}) est antérieure à la version recommandée ({1})\u00a0!\n" +
                "Veuillez installer une mise à jour depuis {2}\u00a0!";
        table_temp[1358] = "Expand batch information";
        table_temp[1359] = "Développer les informations de broche";
        table_temp[1360] = "Increase/decrease gas control (during roasting)";
        table_temp[1361] = "Commande gaz augmentation/baisse (pendant la torréfaction)";
        table_temp[1366] = "Show alerts log";
        table_temp[1367] = "Afficher le journal des alertes";
        table_temp[1368] = "Rate of Rise (RoR)";
        table_temp[1369] = "Vitesse de chauffe (RoR)";
        table_temp[1370] = "Caparaó PLC";
        table_temp[1371] = "PLC Caparaó";
        table_temp[1374] =
                "In-app notifications won’t be displayed if the alerts log is open on its sidebar.";
        table_temp[1375] =
                "Les notifications intégrées ne seront pas affichées si le journal des alertes est ouvert dans sa barre latérale.";
        table_temp[1386] = "Generic Modbus over serial port";
        table_temp[1387] = "Modbus générique sur port série";
        table_temp[1390] = "Error syncing data!";
        table_temp[1391] = "Impossible de synchroniser les données\u00a0!";
        table_temp[1394] = "Value must be between {0} and {1}";
        table_temp[1395] = "La valeur doit être comprise entre {0} et {1}";
        table_temp[1400] =
                "The new version has been downloaded and it is ready to be installed on the next initialization.";
        table_temp[1401] =
                "La nouvelle version a été téléchargée et est prête à être installée au prochain démarrage.";
        table_temp[1402] =
                "Changes to this setting only take effect after restarting the application.";
        table_temp[1403] =
                "Vous devez redémarrer l'application pour appliquer les modifications.";
        table_temp[1404] = "Profiles";
        table_temp[1405] = "Profils";
        table_temp[1410] = "Field captions";
        table_temp[1411] = "Légendes des champs";
        table_temp[1412] =
                "The first crack prediction needs to be enabled for the flick prediction to work. The flick prediction appears ~2 minutes before first crack.";
        table_temp[1413] =
                "La prédiction du premier crack doit être activée pour que la prédiction de pic fonctionne. La prédiction de pic apparaît environ 2 minutes avant le premier crack.";
        table_temp[1416] =
                "You are not authorized. Please restart the application and log in again.";
        table_temp[1417] =
                "Vous n'êtes pas autorisé. Veuillez redémarrer l'application et vous reconnecter.";
        table_temp[1440] =
                "On the upper section of the main menu (below the Pelviria logo) you’ll find the RI sidebars: key elements to help you " +
                "handle your production, task prompts, comments created while roasting a batch, and more. You can detach and minimize " +
                "them as needed.\n" +
                "\n" +
                "On the lower section, you’ll find quick access to preferences or to perform a sync at any time.";
        table_temp[1441] =
                "Dans la partie supérieure du menu principal (sous le logo Pelviria), vous trouverez les barres latérales du RI\u00a0: des éléments clés pour vous aider " +
                "à gérer votre production, les invites de tâches, les commentaires créés lors de la torréfaction d'une broche, etc. Vous pouvez les détacher et les réduire au besoin.\n" +
                "\n" +
                "Dans la partie inférieure, vous trouverez un accès rapide aux préférences ou pour effectuer une synchronisation à tout moment.";
        table_temp[1442] = "Reference roast:";
        table_temp[1443] = "Torréfaction de référence\u00a0:";
        table_temp[1446] = "Machine\004None";
        table_temp[1447] = "Néant";
        table_temp[1450] = "Reset between batch timer";
        table_temp[1451] = "Réinitialiser le minuteur entre broches";
        table_temp[1458] = "Toggle slider controls (left)";
        table_temp[1459] = "Basculer les curseurs de contrôle (gauche)";
        table_temp[1462] = "Restart recording";
        table_temp[1463] = "Redémarrer l'enregistrement";
        table_temp[1464] = "your operating system";
        table_temp[1465] = "votre système d'exploitation";
        table_temp[1468] =
                "Between batch protocols of up to 15 minutes can be recorded.";
        table_temp[1469] =
                "Des protocoles entre broches peuvent être enregistrées jusqu'à 15 minutes.";
        table_temp[1470] = "Open";
        table_temp[1471] = "Ouverte(s)";
        table_temp[1472] = "End of profile";
        table_temp[1473] = "Fin du profil";
        table_temp[1480] = "Hostname/IP address";
        table_temp[1481] = "Nom d'hôte/adresse\u00a0IP";
        table_temp[1482] = "Name of a sound\004Informative 2";
        table_temp[1483] = "Informatif 2";
        table_temp[1484] = "Stack temp.";
        table_temp[1485] = "Temp. de la broche";
        table_temp[1486] = "Upper drum speed limit";
        table_temp[1487] = "Limite supérieure de vitesse de tambour";
        table_temp[1488] = "Name of a sound\004Informative 5";
        table_temp[1489] = "Informatif 5";
        table_temp[1490] = "Name of a sound\004Informative 6";
        table_temp[1491] = "Informatif 6";
        table_temp[1492] = "Read the article “Isolating probes”.";
        table_temp[1493] = "Lire l'article « isoler les sondes\u00a0».";
        table_temp[1502] = "Restart between batch protocol";
        table_temp[1503] = "Redémarrer le protocole entre broches";
        table_temp[1506] = "Range";
        table_temp[1507] = "Plage";
        table_temp[1508] = "End weight is negative!";
        table_temp[1509] = "Le poids final est négatif\u00a0!";
        table_temp[1510] = "Weekly";
        table_temp[1511] = "Hebdomadaire";
        table_temp[1512] =
                "An instance of this program is already running. Please close that first.";
        table_temp[1513] =
                "Le programme est déjà exécuté. Veuillez le fermer avant de le relancer.";
        table_temp[1530] =
                "Your log files will be automatically attached to provide additional technical information related directly to " +
                "your feedback.";
        table_temp[1531] =
                "Vos fichiers-journaux vont être automatiquement joints au message pour apporter des informations techniques " +
                "complémentaires en lien avec votre demande.";
        table_temp[1534] = "Other charge temp.";
        table_temp[1535] = "Autre temp. de mise en charge";
        table_temp[1536] = "Open the application preferences";
        table_temp[1537] = "Ouvrir les préférences de l'application";
        table_temp[1538] =
                "We have recently attempted to contact your business regarding your Pelviria account multiple times, but have yet to receive a reply. Please contact " +
                "{0} for assistance in quickly regaining access to your account. If you are reading this message outside US business hours (7:00 am-5:00 pm PST) " +
                "or EU business hours (8:00 am-6:00 pm CET) please copy {1} in your email to our accounting department.";
        table_temp[1539] =
                "Nous avons essayé de vous contacter à plusieurs reprises à propos de votre compte Pelviria, sans succès. Nous vous invitons à nous envoyer un message à {0} " +
                "pour en rétablir au plus vite l'accès. Si vous lisez ce message en dehors des heures de bureau des États-Unis (7\u00a0h-17\u00a0h\u00a0PST) ou d'Europe (8\u00a0h-18\u00a0h\u00a0CET), " +
                "merci de mettre notre service comptabilité ({1}) en copie de votre message.";
        table_temp[1550] = "Toggle slider controls layout";
        table_temp[1551] = "Basculer la disposition des curseurs de contrôle";
        table_temp[1554] = "Roast goals";
        table_temp[1555] = "Objectifs de torréfaction";
        table_temp[1564] = "Alert during";
        table_temp[1565] = "Alerter pendant";
        table_temp[1566] = "There is no data available for this roast at the moment.";
        table_temp[1567] = "Aucune donnée disponible pour cette torréfaction actuellement.";
        table_temp[1572] = "Profile without reference";
        table_temp[1573] = "Profil sans référence";
        table_temp[1574] = "Download new version";
        table_temp[1575] = "Télécharger la nouvelle version";
        table_temp[1578] = "Error starting replay for {0}";
        table_temp[1579] = "Erreur lors du démarrage de replay pour {0}";
        table_temp[1580] = "Detecting start ...";
        table_temp[1581] = "Détection du début de la torréfaction…";
        table_temp[1586] = "Productivity and help hints";
        table_temp[1587] = "Astuces de productivité et d'assistance";
        table_temp[1600] = "Parity";
        table_temp[1601] = "Parité";
        table_temp[1606] =
                "The prediction starts at least 2 minutes into the roast and predicts curves for the upcoming 2 minutes.";
        table_temp[1607] =
                "La prédiction commence au moins 2 minutes après le début de la torréfaction et prédit les courbes pour les 2 minutes à venir.";
        table_temp[1610] =
                "Changes from the web platform (deletions or rollbacks) have been applied, and no blends remain.";
        table_temp[1611] =
                "Les modifications effectuées sur la plateforme web (suppressions ou retours en arrière) ont été appliquées, et il ne reste plus aucun mélange.";
        table_temp[1614] = "Register exhaust temp.";
        table_temp[1615] = "Registre Temp. d'échappement";
        table_temp[1620] = "Total";
        table_temp[1621] = "Total";
        table_temp[1622] = "Keyboard\004Ctrl";
        table_temp[1623] = "Ctrl";
        table_temp[1626] = "ZIP files (.zip)";
        table_temp[1627] = "Fichiers compressés (.zip)";
        table_temp[1630] = "Error updating task:";
        table_temp[1631] = "Erreur lors de la mise à jour de la tâche\u00a0:";
        table_temp[1638] =
                "Minimum value must be lower than maximum value";
        table_temp[1639] =
                "La valeur minimale doit être inférieure à la valeur maximale";
        table_temp[1644] = "Flick possibility avoided";
        table_temp[1645] = "Possibilité de pic de RoR évitée";
        table_temp[1646] = "Show blends";
        table_temp[1647] = "Afficher les mélanges";
        table_temp[1650] =
                "Machine events differ between manufacturers and machine types. Wondering which events can trigger the auto-start and end of a " +
                "roast for your machine?";
        table_temp[1651] =
                "Les événements pris en charge par la machine diffèrent selon le fabricant et le type de machine. Souhaitez-vous savoir quels " +
                "événements peuvent déclencher le démarrage et la fin automatiques de torréfaction sur votre machine\u00a0?";
        table_temp[1656] = "No alerts have been created";
        table_temp[1657] = "Aucune alerte n'a été créée";
        table_temp[1658] =
                "Machine measurement readouts: a customization boost";
        table_temp[1659] =
                "Affichage des mesures de la machine : plus de personnalisation";
        table_temp[1660] = "Measurements";
        table_temp[1661] = "Mesures";
        table_temp[1672] = "Slider control setup";
        table_temp[1673] = "Configuration des curseurs de contrôle";
        table_temp[1684] = "Deviation";
        table_temp[1685] = "Delta";
        // The key's "\n\n" paragraph breaks must match for lookup to succeed, but the French value
        // joins the text into a single line. Line breaks in a value do not have to mirror the key.
        table_temp[1694] =
                "Are you sure you want to continue?\n" +
                "\n" +
                "The timer will start again from 00:00 and the between batch data recorded so far will be lost.";
        table_temp[1695] =
                "Voulez-vous vraiment continuer? Le minuteur recommencera à 00:00 et les données d'entre les broches enregistrées seront perdues.";
        table_temp[1698] = "Unselect all";
        table_temp[1699] = "Tout désélectionner";
        // {0} and {1} are filled separately, an amount and then a unit, and the French keeps them
        // adjacent in the same order, so for example "12 kg" reads the same in both languages.
        table_temp[1700] =
                "Not enough weight available based on blend ratios. Maximum total weight permitted is {0} {1}.";
        table_temp[1701] =
                "Pas assez de poids disponible selon les ratios de mélange. Le poids total maximum autorisé est de {0} {1}.";
        table_temp[1702] = "Available for new blends";
        table_temp[1703] = "Disponible pour de nouveaux mélanges";
        table_temp[1714] = "Next roast";
        table_temp[1715] = "Torréfaction suivante";
        table_temp[1718] =
                "Enable or disable alerts using the toggle switch, or simply delete them.";
        table_temp[1719] =
                "Activez ou désactivez les alertes à l'aide du commutateur, ou supprimez-les simplement.";
        table_temp[1720] = "About this feature";
        table_temp[1721] = "À propos de cette fonctionnalité";
        table_temp[1722] = "End temperature";
        table_temp[1723] = "Température finale";
        table_temp[1724] =
                "One or more comments are out of the time range and will be removed if you don't adjust their times in the comments window!\n" +
                "Or do you want to proceed and drop them?";
        table_temp[1725] =
                "Un ou plusieurs commentaires sont en dehors de la plage temporelle. Ils seront supprimés si vous ne rectifiez pas leur minutage dans la fenêtre des commentaires.\n" +
                "Voulez-vous continuer et supprimer ces commentaires\u00a0?";
        table_temp[1732] = "Start weight is invalid!";
        table_temp[1733] = "Le poids initial n'est pas valide !";
        table_temp[1734] =
                "You have to select a lot for every component!";
        table_temp[1735] =
                "Vous devez sélectionner un lot pour chaque composant\u00a0!";
        table_temp[1744] = "Switch control setup";
        table_temp[1745] =
                "Configuration des contrôles de commutation";
        table_temp[1748] = "Activity insights";
        table_temp[1749] = "Aperçus d'activité";
        table_temp[1752] =
                "The measurement readouts are vital to control the conditions of your roast. Enable your measurement readouts, define their size and rearrange them to match your needs in the program's Preferences.";
        table_temp[1753] =
                "Les affichages de mesures sont essentiels pour contrôler les conditions de votre torréfaction. Activez vos affichages de mesures, définissez leur taille et réorganisez-les pour correspondre à vos besoins dans les Préférences du programme.";
        table_temp[1766] = "Maximum value required";
        table_temp[1767] = "Valeur maximum requise";
        table_temp[1768] = "Noise smoothing";
        table_temp[1769] = "Lissage des variations";
        table_temp[1774] = "Met";
        table_temp[1775] = "Atteint";
        table_temp[1776] = "Reset chart axes";
        table_temp[1777] = "Réinitialiser les axes de tableau";
        table_temp[1788] = "Interface";
        table_temp[1789] = "Interface";
        table_temp[1790] = "Toggle layout";
        table_temp[1791] = "Basculer la mise en page";
        table_temp[1800] = "Toper PLC";
        table_temp[1801] = "Toper PLC";
        table_temp[1804] =
                "We track these statistics to enhance your experience and ensure compliance.";
        table_temp[1805] =
                "Nous suivons ces statistiques pour améliorer votre expérience et assurer la conformité.";
        table_temp[1808] = "Roast volume";
        table_temp[1809] = "Volume de la torréfaction";
        table_temp[1810] =
                "Note: all data is stored locally on your computer and will be uploaded the next time you log on and are connected to the internet.";
        table_temp[1811] =
                "Note\u00a0: toutes les données sont stockées localement sur votre ordinateur et seront téléversées à votre prochaine connexion à Internet.";
        table_temp[1822] =
                "Until now, the Between Batch Protocol recording would start once a batch was roasted. While you could record up to 15 minutes and " +
                "restart if needed, it was not possible to stop the recording.\n" +
                "\n" +
                "We have now changed that, allowing you (and your computer!) to take production breaks. Plus, we added curve values in real " +
                "time to between batches as well.";
        table_temp[1823] =
                "Jusqu'à présent, l'enregistrement du protocole d'entre broches commençait une fois qu'un lot était torréfié. Bien que vous " +
                "puissiez enregistrer jusqu'à 15 minutes et redémarrer si nécessaire, il n'était pas possible d'arrêter l'enregistrement.\n" +
                "\n" +
                "Nous avons maintenant changé cela, vous permettant (ainsi qu'à votre ordinateur !) de faire des pauses de production. De " +
                "plus, nous avons ajouté des valeurs de courbe en temps réel aux entre broches également.";
        table_temp[1830] = "More actions";
        table_temp[1831] = "Plus d'actions";
        table_temp[1832] = "Decimal with 1 digit (16-bit)";
        table_temp[1833] = "Décimale à 1\u00a0chiffre (16-bit)";
        table_temp[1834] =
                "Use the available actions to control the recording of your protocol in preparation for the following roast.";
        table_temp[1835] =
                "Utilisez les actions disponibles pour contrôler l'enregistrement de votre protocole en préparation de la torréfaction suivante.";
        table_temp[1846] = "Roast color";
        table_temp[1847] = "Couleur de torréfaction";
        table_temp[1848] = "Prediction:";
        table_temp[1849] = "Prédiction\u00a0:";
        table_temp[1854] = "Visit our Terms of Service";
        table_temp[1855] = "Consulter nos Conditions d'utilisation";
        table_temp[1864] = "Absolute smart goals";
        table_temp[1865] = "Objectifs intelligents absolus";
        table_temp[1880] =
                "Blend with profile “{0}” cannot be created: {1}";
        table_temp[1881] =
                "Le mélange avec le profil «\u00a0{0}\u00a0» ne peut pas être créé : {1}";
        table_temp[1882] =
                "Post-roast blends directly in RI";
        table_temp[1883] =
                "Mélanges post-torréfaction directement dans RI";
        table_temp[1884] = "Register gas";
        table_temp[1885] = "Registre Gaz";
        table_temp[1888] = "Increase gas control by 1%";
        table_temp[1889] = "Augmenter le contrôle du gaz de 1\u00a0%";
        table_temp[1890] = "Cancel";
        table_temp[1891] = "Annuler";
        table_temp[1892] =
                "Be notified when production, maintenance, safety, and other tasks are due.";
        table_temp[1893] =
                "Soyez averti lorsque des tâches de production, de maintenance, de sécurité et autres sont dues.";
        table_temp[1896] = "Vortex control";
        table_temp[1897] = "Contrôle Vortex";
        table_temp[1910] =
                "Pelviria Roasting Intelligence";
        table_temp[1911] =
                "Roasting Intelligence de Pelviria";
        table_temp[1914] =
                "Changes to this setting only take effect after saving.";
        table_temp[1915] =
                "Les modifications de ce paramètre seront appliquées uniquement après enregistrement.";
        table_temp[1928] = "Select All";
        table_temp[1929] = "Tout sélectionner";
        table_temp[1932] = "Select";
        table_temp[1933] = "Sélectionner";
        table_temp[1942] = "MISSED";
        table_temp[1943] = "MANQUÉ";
        table_temp[1950] =
                "Enable the use of alerts to get informed about specific events";
        table_temp[1951] =
                "Activez l'utilisation des alertes pour être informé d'événements spécifiques";
        table_temp[1954] =
                "Are you sure you want to log out of Roasting Intelligence?";
        table_temp[1955] =
                "Voulez-vous vraiment vous déconnecter de Roasting Intelligence ?";
        table_temp[1962] = "Download sync successful";
        table_temp[1963] = "Synchronisation de téléchargement réussie";
        table_temp[1970] = "Select color";
        table_temp[1971] = "Sélectionner la couleur";
        table_temp[1974] = "Abort";
        table_temp[1975] = "Abandonner";
        table_temp[1976] = "None";
        table_temp[1977] = "Néant";
        table_temp[1984] = "One-off task";
        table_temp[1985] = "Tâche unique";
        table_temp[1986] = "Toggle assistant on/off";
        table_temp[1987] = "Activer/désactiver l'assistant";
        table_temp[2002] =
                "Do you edit your roasted batches while the next batch is in its drying phase? Is your screen rather small and in need of decluttering? " +
                "Or do you work with two screens and want to keep some sidebars visible at all times?\n" +
                "\n" +
                "RI has you covered with another step towards customization! Detach and reattach sidebars at any time.";
        table_temp[2003] =
                "Vous modifiez vos lots torréfiés pendant que le lot suivant est en phase de séchage ? Votre écran est plutôt petit et doit être " +
                "désencombré ? Ou bien vous travaillez sur deux écrans et souhaitez que certaines barres latérales restent visibles à tout moment ?\n" +
                "\n" +
                "RI vous permet d'aller encore plus loin dans la personnalisation ! Détachez et rattachez les barres latérales à tout moment.";
        table_temp[2004] =
                "Value must be between {0} and {1} characters long";
        table_temp[2005] = "La valeur doit comporter entre {0} et {1} caractères";
        table_temp[2006] =
                "We have made changes to RI keyboard shortcuts to ensure they are easier to discover, memorize and don't conflict with those of other programs, " +
                "actions within RI, or potential new shortcuts added in the future.\n" +
                "\n" +
                "If you are used to old shortcuts, we suggest reviewing the new list, which can be found under \"Help -> Keyboard shortcuts\".";
        table_temp[2007] =
                "Nous avons modifié les raccourcis clavier du RI pour les rendre plus faciles à découvrir et à mémoriser et éviter qu'ils entrent en conflit avec ceux d'autres programmes, " +
                "avec des actions au sein du RI ou avec de nouveaux raccourcis qui pourraient être ajoutés un jour.\n" +
                "\n" +
                "Si vous avez l'habitude des anciens raccourcis, nous vous conseillons de consulter la nouvelle liste qui se trouve sous «\u00a0Aide -> Raccourcis clavier\u00a0».";
        table_temp[2008] = "Reset axes";
        table_temp[2009] = "Réinitialiser les axes";
        table_temp[2010] = "Min";
        table_temp[2011] = "Min.";
        table_temp[2012] = "Constant RoR";
        table_temp[2013] = "Vitesse de chauffe constante";
        table_temp[2014] = "Gas control";
        table_temp[2015] = "Régulation du débit de gaz";
        table_temp[2024] = "Storage format gas";
        table_temp[2025] = "Format de stockage des gaz";
        table_temp[2030] = "Dismiss";
        table_temp[2031] = "Ignorer";
        table_temp[2032] =
                "Marks Color change, First crack and Second crack based on your roasting profile’s bean temperature.";
        table_temp[2033] =
                "Marque le changement de couleur, le premier crack et le second crack en fonction de la température du grain de votre profil de torréfaction.";
        table_temp[2034] = "Name of a sound\004Warning 1";
        table_temp[2035] = "Avertissement 1";
        table_temp[2038] = "Mark on reference's time";
        table_temp[2039] = "Marquer sur le temps de la référence";
        // This key is not a plural array. The English singular case exists as its own key, "1
        // blend was downloaded from our servers", so the caller picks between the two keys itself
        // rather than indexing forms with pluralEval.
        table_temp[2040] =
                "{0,number,#0} blends were downloaded from our servers";
        table_temp[2041] =
                "{0,number,#0} mélanges ont été téléchargés depuis nos serveurs";
        table_temp[2046] = "+{0} roast";
        // Plural array for "+{0} roast": pluralEval(1) = 0 gives "+{0} torréfaction", and
        // pluralEval(7) = 1 gives "+{0} torréfactions". The English plural "+{0} roasts" appears
        // third in get_msgid_plural_table.
        table_temp[2047] = new String[]{"+{0} torréfaction", "+{0} torréfactions"};
        table_temp[2048] =
                "Hide parameters and goals from the Reference overview";
        table_temp[2049] =
                "Masquer les paramètres et les objectifs de l'aperçu de référence";
        table_temp[2050] =
                "Stop roasting (twice with stop confirmation enabled)";
        table_temp[2051] =
                "Arrêter la torréfaction (deux fois si la confirmation d'arrêt est activée)";
        table_temp[2056] =
                "We’ve added layout options for Slider controls to match your screen size and workflow. Choose between a one-column view or display " +
                "all sliders at once, so even on smaller devices, you stay comfortable and in control.";
        table_temp[2057] =
                "Nous avons ajouté des options de disposition pour les curseurs de contrôle afin de s'adapter à la taille de votre écran et à votre flux de travail. " +
                "Choisissez entre une vue à une colonne ou affichez tous les curseurs à la fois, pour rester à l'aise et en contrôle même sur des appareils plus petits.";
        table_temp[2060] = "From below";
        table_temp[2061] = "Du dessous";
        table_temp[2064] = "Name of a sound\004Warning 6";
        table_temp[2065] = "Avertissement 6";
        table_temp[2066] = "NO UPDATES FOUND";
        table_temp[2067] = "AUCUNE MISE À JOUR TROUVÉE";
        table_temp[2068] = "Please select a machine first!";
        table_temp[2069] =
                "Vous devez d'abord sélectionner une machine\u00a0!";
        table_temp[2070] = "Sivetz PLC";
        table_temp[2071] = "PLC Sivetz";
        table_temp[2072] = "The blend was successfully created";
        table_temp[2073] = "Le mélange a été créé";
        table_temp[2080] = "Four-wire mode";
        table_temp[2081] = "Mode quatre fils";
        table_temp[2092] = "Mark as Won't do";
        table_temp[2093] = "Marquer comme Ne fera pas";
        table_temp[2096] = "Print";
        table_temp[2097] = "Imprimer";
        table_temp[2102] =
                "Adjust the split layout to your needs:\n" +
                "\n" +
                "• With Between Batch Protocol (BBP) enabled on the left side, you can control your machine's conditions while you prepare the next batch on the right.\n" +
                "• Without BBP, prepare the next batch on the left and observe the profile reference information on the right.";
        table_temp[2103] =
                "Ajustez la mise en page partagée à vos besoins :\n" +
                "\n" +
                "• Si Protocole entre broches (BBP) est activé sur le côté gauche, vous pouvez contrôler les conditions de votre machine pendant que vous préparez la broche suivante sur le côté droit.\n" +
                "• Sans le BBP, préparez la broche suivante à gauche et observez les informations de référence du profil à droite.";
        table_temp[2104] = "Burner";
        table_temp[2105] = "Brûleur";
        table_temp[2106] = "Start";
        table_temp[2107] = "Début";
        table_temp[2110] = "Events and comments";
        table_temp[2111] = "Événements et commentaires";
        table_temp[2112] = "Since last login";
        table_temp[2113] = "Depuis la dernière connexion";
        table_temp[2118] = "SYNCING";
        table_temp[2119] = "SYNCHRONISATION EN COURS";
        table_temp[2120] =
                "For RoR experts, a “raw” setting to work with very sensitive RoR curves.";
        table_temp[2121] =
                "Pour les experts en RoR, un paramétrage « brut\u00a0» pour travailler avec des courbes RoR très sensibles.";
        table_temp[2122] = "Hide current value on each box";
        table_temp[2123] = "Masquer la valeur actuelle sur chaque boîte";
        table_temp[2126] = "Working days";
        table_temp[2127] = "Jours de travail";
        table_temp[2134] = "Loring PLC";
        table_temp[2135] = "PLC Loring";
        table_temp[2138] = "Auto mode";
        table_temp[2139] = "Mode automatique";
        table_temp[2144] = "batch";
        // Plural array whose forms contain no placeholder. The count only chooses the wording: n =
        // 1 gives "broche" and n = 2 gives "broches".
        table_temp[2145] = new String[]{"broche", "broches"};
        table_temp[2150] = "Bühler PLC";
        table_temp[2151] = "PLC Bühler";
        table_temp[2164] = "Drum";
        table_temp[2165] = "Tambour";
        table_temp[2170] = "Coffee-Tech PLC";
        table_temp[2171] = "Coffee-Tech PLC";
        // The "#" before {0} is literal text here because it is not inside a choice format. If a
        // number rather than a string is passed for the plain {0}, MessageFormat formats it with
        // the locale's number format, which adds grouping separators, unlike the "#0" pattern used
        // elsewhere.
        table_temp[2176] =
                "A support ticket (#{0}) has been created. A support representative will send you a personal response.\n" +
                "We have sent you a ticket confirmation email to {1}. If you want to add comments or an update, simply respond to the confirmation email.";
        table_temp[2177] =
                "Un ticket d'assistance (#{0}) a été créé. Un agent d'assistance va vous envoyer une réponse personnelle. Nous vous avons envoyé un e-mail de confirmation de ticket à {1}. Si vous voulez ajouter des commentaires ou une mise à jour, vous devez simplement répondre à l'e-mail de confirmation.";
        table_temp[2180] = "Monthly";
        table_temp[2181] = "Mensuel";
        table_temp[2182] =
                "<b>Note:</b> You can access this window at any time via the “Help” menu";
        table_temp[2183] =
                "<b>Remarque\u00a0:</b> Vous pouvez accéder à cette fenêtre à tout moment via le menu «\u00a0Aide\u00a0»";
        table_temp[2188] =
                "Comments to show and to be added (by reference and current roast)";
        table_temp[2189] =
                "Commentaires à afficher et à ajouter (par référence et torréfaction en cours)";
        table_temp[2192] = "Above";
        table_temp[2193] = "Au-dessus";
        table_temp[2198] = "Presenting the two-columns pre-roast layout";
        table_temp[2199] = "Présentation de la mise en page pré-torréfaction en deux colonnes";
        table_temp[2202] =
                "The application cannot be synchronized as our servers are unreachable. Check your internet connection or try again later.";
        table_temp[2203] =
                "L'application ne peut pas être synchronisée, car nos serveurs sont inaccessibles. Vérifiez votre connexion Internet ou réessayez plus tard.";
        table_temp[2206] = "Try again";
        table_temp[2207] = "Réessayer";
        // Shortcut labels such as "Ctrl+1" are stored with identical key and value. The "Cmd+"
        // variants are separate keys with their own slots, so each caller must ask for the label
        // of its own key set.
        table_temp[2208] = "Ctrl+1";
        table_temp[2209] = "Ctrl+1";
        table_temp[2210] = "Ctrl+2";
        table_temp[2211] = "Ctrl+2";
        table_temp[2212] = "Ctrl+3";
        table_temp[2213] = "Ctrl+3";
        table_temp[2214] =
                "No writable source found to control!";
        table_temp[2215] =
                "Aucune source inscriptible trouvée à contrôler\u00a0!";
        table_temp[2220] = "Ambient temperature: ";
        table_temp[2221] = "Température ambiante\u00a0: ";
        table_temp[2222] = "Drum speed unit";
        table_temp[2223] = "Unité de vitesse de tambour";
        table_temp[2224] =
                "Select the option below to clear local data (synced profiles, green lots, roasting technicians, and cache).";
        table_temp[2225] =
                "Sélectionnez l'option ci-dessous pour effacer les données locales (profils synchronisés, lots de café vert, techniciens de torréfaction et cache).";
        table_temp[2226] = "Phidgets RTD Sensor (1046)";
        table_temp[2227] = "Capteur de températures à résistance Phidgets (1046)";
        table_temp[2232] =
                "This is an outdated beta version and is no longer supported!\n" +
                "\n" +
                "Remove the software and install the current version from the following URL:";
        table_temp[2233] =
                "Vous disposez d'une version bêta obsolète qui n'est plus prise en charge\u00a0!\n" +
                "\n" +
                "Supprimez le programme et installez la dernière version en cliquant sur le lien suivant\u00a0:";
        table_temp[2234] =
                "A gradually more robust Between Batch Protocol!";
        table_temp[2235] =
                "Un protocole d'entre broches de plus en plus robuste !";
        table_temp[2238] = "Error loading preferences";
        table_temp[2239] = "Erreur lors du chargement des préférences";
        table_temp[2246] = "Error saving preferences";
        table_temp[2247] = "Impossible d'enregistrer les préférences";
        table_temp[2254] = "Invalid value";
        table_temp[2255] = "Valeur non valide";
        table_temp[2260] = "Roasting";
        table_temp[2261] = "Torréfaction";
        table_temp[2262] = "System setup";
        table_temp[2263] = "Configuration du système";
        table_temp[2276] = "RCE Automatyka PLC";
        table_temp[2277] = "PLC Automatyka RCE";
        table_temp[2280] =
                "Creation of blend “{0}” cancelled: ";
        table_temp[2281] =
                "Création du mélange «\u00a0{0}\u00a0» annulée : ";
        table_temp[2284] = "A corrupted roast file cannot be read!";
        table_temp[2285] = "Un fichier de torréfaction corrompu ne peut pas être lu !";
        table_temp[2292] = "Roast duration exceeded";
        table_temp[2293] = "Durée de torréfaction dépassée";
        table_temp[2294] = "Connector not operational";
        // Neither form has a placeholder, so the count only selects the wording. For n = 0 or 1
        // the caller gets "Connecteur non opérationnel", and for n = 2 it gets "Connecteurs non
        // opérationnels".
        table_temp[2295] =
                new String[]{"Connecteur non opérationnel", "Connecteurs non opérationnels"};
        table_temp[2302] = "Date format";
        table_temp[2303] = "Format de date";
        table_temp[2306] = "Minimum gas";
        table_temp[2307] = "Gaz minimum";
        table_temp[2310] = "Mark with a comment";
        table_temp[2311] = "Marquer avec un commentaire";
        table_temp[2318] =
                "Discover curves' values with your hand's precision";
        table_temp[2319] =
                "Découvrez les valeurs des courbes avec la précision de votre main";
        table_temp[2320] = "Cooler";
        table_temp[2321] = "Refroidisseur";
        table_temp[2326] = "Bean temp. RoR/30s (time framed)";
        table_temp[2327] = "Vitesse de chauffe du grain/30 s (intervalles)";
        table_temp[2332] = "Smart predictions";
        table_temp[2333] = "Prédictions intelligentes";
        table_temp[2336] = "Portrait";
        table_temp[2337] = "Portrait";
        table_temp[2338] =
                "Use the info button at the top to see why data may be missing.";
        table_temp[2339] =
                "Utilisez le bouton d'information en haut pour voir pourquoi des données peuvent être manquantes.";
        table_temp[2340] =
                "Loading machine preferences ...";
        table_temp[2341] =
                "Chargement des paramètres de la machine…";
        table_temp[2342] =
                "Generic Modbus over Network (UDP)";
        table_temp[2343] =
                "Modbus générique sur réseau (UDP)";
        table_temp[2344] = "Roasting time";
        table_temp[2345] = "Temps de torréfaction";
        table_temp[2350] = "1 blend was downloaded from our servers";
        table_temp[2351] =
                "1 mélange a été téléchargé depuis nos serveurs";
        table_temp[2352] = "Petroncini PLC";
        table_temp[2353] = "PLC Petroncini";
        table_temp[2354] = "More actions (button)";
        table_temp[2355] = "Plus d'actions (bouton)";
        table_temp[2364] = "Half-yearly";
        table_temp[2365] = "Semestriel";
        table_temp[2370] = "Aborted\nroasts";
        table_temp[2371] = "Torréfactions\nannulées";
        table_temp[2374] = "Never";
        table_temp[2375] = "Jamais";
        table_temp[2380] = "{0,number,#0} task selected";
        // Both plural forms keep {0,number,#0}. For n = 1 the array index is 0 and the output is
        // "1 tâche sélectionnée"; for n = 3 the index is 1 and the output is "3 tâches
        // sélectionnées".
        table_temp[2381] =
                new String[]{"{0,number,#0} tâche sélectionnée", "{0,number,#0} tâches sélectionnées"};
        table_temp[2390] = "Export log files";
        table_temp[2391] = "Exporter les fichiers-journaux";
        table_temp[2396] = "Fotek controls (Standard control panel)";
        table_temp[2397] = "Contrôles Fotek (Panneau de contrôle standard)";
        table_temp[2398] = "Cmd+2";
        table_temp[2399] = "Cmd+2";
        table_temp[2400] = "Cmd+3";
        table_temp[2401] = "Cmd+3";
        table_temp[2410] = "Position of - and + slider buttons:";
        table_temp[2411] = "Position des boutons - et + du curseur :";
        table_temp[2414] = "No parameters to display";
        table_temp[2415] = "Aucun paramètre à afficher";
        table_temp[2416] = "Restart and install";
        table_temp[2417] = "Redémarrer et installer";
        table_temp[2420] = "Error";
        table_temp[2421] = "Erreur";
        table_temp[2422] = "Missed goals";
        table_temp[2423] = "Objectifs manqués";
        table_temp[2424] = "Goals";
        table_temp[2425] = "Objectifs";
        table_temp[2430] = "Add comments";
        table_temp[2431] = "Ajouter des commentaires";
        // The leading underscore in the key is carried onto the first letter of the French word,
        // so both texts mark their first character the same way.
        table_temp[2434] = "_Account";
        table_temp[2435] = "_Compte";
        table_temp[2446] = "The following errors occurred on application startup:";
        table_temp[2447] = "Les erreurs suivantes survenaient au démarrage de l'application\u00a0:";
        table_temp[2452] = "Moisture";
        table_temp[2453] = "Humidité";
        table_temp[2460] = "Two-columns pre-roast screen layout";
        table_temp[2461] = "Mise en page de l'écran de pré-torréfaction à deux colonnes";
        table_temp[2462] = "Add first crack comment";
        table_temp[2463] = "Ajouter un commentaire sur le premier crack";
        table_temp[2476] = "Primo PID";
        table_temp[2477] = "PID Primo";
        table_temp[2488] = "Toggle slider controls (right)";
        table_temp[2489] = "Basculer les curseurs de contrôle (droite)";
        table_temp[2492] = "Last synced: {0}";
        table_temp[2493] = "Dernière synchronisation\u00a0: {0}";
        table_temp[2494] = "Release notes";
        table_temp[2495] = "Notes de version";
        table_temp[2496] = "Additional roast timers and phases";
        table_temp[2497] = "Phases et minuteries de torréfaction supplémentaires";
        table_temp[2498] = "A new powerful AI tool: the Tracking Assistant";
        table_temp[2499] = "Un nouvel outil puissant avec IA\u00a0: L'assistant de suivi";
        table_temp[2502] =
                "Displayed values may not reflect the machine's actual state. Enter a value in RI to trigger a change. " +
                "Always verify readings after adjusting control values or reconnecting the machine.";
        table_temp[2503] =
                "Les valeurs affichées peuvent ne pas refléter l'état réel de la machine. Saisissez une valeur dans RI pour déclencher une modification. " +
                "Vérifiez toujours les lectures après avoir ajusté les valeurs de contrôle ou reconnecté la machine.";
        table_temp[2510] = "Fahrenheit";
        table_temp[2511] = "Fahrenheit";
        table_temp[2512] = "Edit";
        table_temp[2513] = "Modifier";
        table_temp[2522] = "Charts axes";
        table_temp[2523] = "Axes de tableau";
        table_temp[2528] = "Printer";
        table_temp[2529] = "Imprimante";
        // The key uses escaped straight double quotes around {0}, while the French uses guillemets
        // with no-break spaces. The argument lands between the marks in both languages.
        table_temp[2534] = "Alert \"{0}\" triggered";
        table_temp[2535] = "Alerte «\u00a0{0}\u00a0» déclenchée";
        table_temp[2536] = "Comments";
        table_temp[2537] = "Commentaires";
        table_temp[2540] = "Select or type to search";
        table_temp[2541] = "Sélectionnez ou tapez pour rechercher";
        table_temp[2544] = "Reverse landscape";
        table_temp[2545] = "Paysage inversé";
        table_temp[2546] = "Stop roasting requires a second click for confirmation";
        table_temp[2547] = "Confirmer l'arrêt de la torréfaction par un second clic";
        table_temp[2548] = "{0}: Duplicate use of channel {1} of {2}!";
        table_temp[2549] = "{0}\u00a0: double utilisation du canal {1} de {2}\u00a0!";
        table_temp[2552] =
                "For more information about the flick, follow the manual’s link in Preferences > Smart Predictions.";
        table_temp[2553] =
                "Pour plus d'informations sur le pic, suivez le lien du manuel dans Préférences > Prédictions intelligentes.";
        table_temp[2562] =
                "Better Guidance While Roasting: Smart goals";
        table_temp[2563] =
                "Meilleure guidance lors de la torréfaction : Objectifs intelligents";
        table_temp[2566] = "Disruption encountered";
        table_temp[2567] = "Perturbation rencontrée";
        table_temp[2576] = "About this sidebar";
        table_temp[2577] = "À propos de cette barre latérale";
        table_temp[2578] = "Logout";
        table_temp[2579] = "Déconnexion";
        table_temp[2580] =
                "Detailed, ideal for A5 paper size. Card, for business card size.";
        table_temp[2581] =
                "Détaillée, idéale pour le format A5. Carte, pour le format carte de visite.";
        table_temp[2584] = "Gas comments";
        table_temp[2585] = "Commentaires de type Gaz";
        table_temp[2586] =
                "Demo sensor (replaying a curve from a file)";
        table_temp[2587] =
                "Capteur de démonstration (reproduction d'une courbe à partir d'un fichier)";
        table_temp[2588] = "Airflow";
        table_temp[2589] = "Arrivée d'air";
        table_temp[2612] = "Print roast label";
        table_temp[2613] = "Imprimer des étiquettes de torréfaction";
        table_temp[2618] = "Roasts";
        table_temp[2619] = "Torréfactions";
        table_temp[2622] = "Preferences > Chart axes";
        table_temp[2623] = "Préférences > Axes du graphique";
        table_temp[2626] =
                "Enable this option to automatically use the profile's replacement lots when a green lot has insufficient weight.";
        table_temp[2627] =
                "Activez cette option pour utiliser automatiquement les lots de remplacement du profil lorsqu'un lot de café vert a un poids insuffisant.";
        table_temp[2642] = "Three-wire mode";
        table_temp[2643] = "Mode trois fils";
        table_temp[2644] = "No QR-Code";
        table_temp[2645] = "Pas de code QR";
        table_temp[2646] = "RI {0} available";
        table_temp[2647] = "RI {0} disponible";
        table_temp[2650] = "Ratio";
        table_temp[2651] = "Ratio";
        table_temp[2654] = "Synchronization issues";
        table_temp[2655] = "Problèmes de synchronisation";
        table_temp[2658] =
                "Directly from RI, open your Preferences and reorder your machine measurements via drag and drop.\n" +
                "\n" +
                "This step towards customization is required for another improvement coming out soon: organizing your measurements " +
                "hierarchically and in one or two columns. You’ll decide, based on your needs.";
        table_temp[2659] =
                "Directement à partir de RI, ouvrez vos Préférences et réorganisez les mesures de votre machine par glisser-déposer.\n" +
                "\n" +
                "Cette étape de personnalisation est nécessaire pour une autre amélioration à venir\u00a0: l'organisation hiérarchique de vos mesures et sur une ou deux colonnes. C'est vous qui déciderez, en fonction de vos besoins.";
        table_temp[2664] = "Slave Id exhaust temp.";
        table_temp[2665] = "ID esclave Temp. d'échappement";
        table_temp[2682] =
                "The recording limit of {0} minutes was exceeded and the between batch protocol is now stopped.";
        // In MessageFormat pattern syntax a single apostrophe starts quoted text, so the French
        // elision is written as a doubled apostrophe (''). It formats to one apostrophe, and the
        // {0} after it is still replaced.
        table_temp[2683] =
                "La limite d''enregistrement de {0} minutes a été dépassée et le protocole entre broches est maintenant arrêté.";
        table_temp[2684] = "Baud rate";
        table_temp[2685] = "Vitesse (en bauds)";
        table_temp[2686] = "Density";
        table_temp[2687] = "Masse volumique";
        table_temp[2694] = "Chart lines";
        table_temp[2695] = "Lignes de tableau";
        table_temp[2704] = "Temperature";
        table_temp[2705] = "Température";
        table_temp[2706] = "Flick prediction";
        table_temp[2707] = "Prédiction de pic";
        table_temp[2716] =
                "The live goals file could not be written.";
        table_temp[2717] =
                "Le fichier des objectifs en direct n'a pas pu être écrit.";
        // Worked lookup: "End".hashCode() is 69*961 + 110*31 + 100 = 69819, and 69819 % 2633 =
        // 1361, so the key index is 2722, where this entry sits.
        table_temp[2722] = "End";
        table_temp[2723] = "Fin";
        table_temp[2728] = "OVERDUE";
        table_temp[2729] = "EN RETARD";
        table_temp[2730] = "Profile";
        table_temp[2731] = "Profil";
        table_temp[2736] = "blend";
        // Plural array for "blend": index 0 is "mélange" for n = 0 or 1, and index 1 is "mélanges"
        // for n of 2 or more.
        table_temp[2737] = new String[]{"mélange", "mélanges"};
        table_temp[2738] = "Always";
        table_temp[2739] = "Toujours";
        table_temp[2742] = "Pelviria's First Crack Prediction, enhanced";
        table_temp[2743] =
                "Prédiction du premier crack de Pelviria, améliorée";
        table_temp[2746] =
                "Phidgets Differential Air Pressure Sensor [%]";
        table_temp[2747] =
                "Capteur de pression d'air différentielle Phidgets [%]";
        table_temp[2754] = "Joper PLC";
        table_temp[2755] = "PLC Joper";
        table_temp[2758] = "Green lots";
        table_temp[2759] = "Lots de café vert";
        table_temp[2762] =
                "Add and configure new connectors here. Assign your connectors to measurements under the “Measurements” tab.";
        table_temp[2763] =
                "Ajoutez et configurez de nouveaux connecteurs ici. Assignez vos connecteurs aux mesures sous l'onglet «\u00a0Mesures\u00a0».";
        table_temp[2764] =
                "Interpolates RoR data during roasting; temperature is interpolated when syncing to reduce steps and noise.";
        table_temp[2765] =
                "Interpole les données RoR pendant la torréfaction ; la température est interpolée lors de la synchronisation pour réduire les paliers et le bruit.";
        table_temp[2770] = "Gas pressure";
        table_temp[2771] = "Pression de gaz";
        table_temp[2776] = "Stop recording";
        table_temp[2777] = "Arrêter l'enregistrement";
        table_temp[2796] = "Maximum gas";
        table_temp[2797] = "Gaz maximum";
        table_temp[2810] = "Replay on";
        table_temp[2811] = "Replay activé";
        table_temp[2812] =
                "Green lot weights may be outdated or out of sync when roasting offline.";
        table_temp[2813] =
                "Les poids des lots de café vert peuvent être obsolètes ou désynchronisés lors de la torréfaction hors ligne.";
        table_temp[2818] = "Detect end when temperature drops by";
        table_temp[2819] = "Détecter la fin quand la température diminue de";
        table_temp[2824] = "Minimum drum speed";
        table_temp[2825] = "Vitesse de tambour minimum";
        table_temp[2836] = "Offset";
        table_temp[2837] = "Compensation";
        table_temp[2838] =
                "A flick can be influenced by gas management around the first crack event.";
        table_temp[2839] =
                "Un pic de la RoR peut être influencé par la gestion du gaz vers le moment du premier crack.";
        table_temp[2842] = "Available";
        table_temp[2843] = "Disponible";
        table_temp[2854] =
                "Find help on how to install the driver here:";
        table_temp[2855] =
                "Trouvez de l'aide pour l'installation du pilote ici :";
        table_temp[2856] =
                "Only profiles that match the selected roasts are displayed.";
        table_temp[2857] =
                "Seuls les profils correspondant aux torréfactions sélectionnées sont affichés.";
        table_temp[2858] = "Default (Current user)";
        table_temp[2859] = "Par défaut (utilisateur actuel)";
        table_temp[2864] = "Decimal with 2 digits (32-bit)";
        table_temp[2865] = "Décimale à 2\u00a0chiffres (32-bit)";
        table_temp[2866] = "Smart features";
        table_temp[2867] = "Fonctionnalités intelligentes";
        table_temp[2868] =
                "Since only up to {0} minutes of between batch data can be saved, you can restart the recording from scratch at any time.";
        // Every elided apostrophe in this pattern is doubled (''), since it contains {0}. Each
        // pair formats to one apostrophe, and the {0} placeholder stays active.
        table_temp[2869] =
                "Puisque seulement jusqu''à {0} minutes de données d''entre broches peuvent être enregistrées, vous pouvez redémarrer l''enregistrement depuis le début à tout moment.";
        table_temp[2870] = "Confirm end of roast";
        table_temp[2871] = "Confirmer la fin de la torréfaction";
        table_temp[2886] = "When";
        table_temp[2887] = "Quand";
        table_temp[2898] =
                "Unknown host: {0}";
        table_temp[2899] =
                "Hôte inconnu\u00a0: {0}";
        table_temp[2902] = "Edit roast";
        table_temp[2903] = "Modifier la torréfaction";
        table_temp[2904] = "Auto";
        table_temp[2905] = "Auto";
        table_temp[2912] = "Controls";
        table_temp[2913] = "Contrôles";
        table_temp[2914] = "Blend contributions";
        table_temp[2915] = "Contributions au mélange";
        table_temp[2918] = "Every roast";
        // Plural array whose singular form has no {0}. For n = 1 the result is "Chaque
        // torréfaction", and for n = 4 the second form gives "Chaque 4 torréfactions". The English
        // plural "Every {0} roasts" is listed in get_msgid_plural_table.
        table_temp[2919] =
                new String[]{"Chaque torréfaction", "Chaque {0} torréfactions"};
        table_temp[2922] =
                "Timeout waiting for browser login.";
        table_temp[2923] =
                "Délai d'attente dépassé pour la connexion via navigateur.";
        table_temp[2926] = "Fatal error";
        table_temp[2927] = "Erreur irrécupérable";
        table_temp[2932] = "Drum pressure";
        table_temp[2933] = "Pression du tambour";
        table_temp[2934] = "Replay off";
        table_temp[2935] = "Replay désactivé";
        table_temp[2936] = "Atilla Gold Plus PLC";
        table_temp[2937] = "Atilla Gold Plus PLC";
        table_temp[2938] = "_Links";
        table_temp[2939] = "_Liens";
        table_temp[2942] = "Phidgets only";
        table_temp[2943] = "Phidgets uniquement";
        table_temp[2952] = "ID-Tag";
        table_temp[2953] = "N° d'identification";
        table_temp[2954] = "One more step in customisation: RI Right Sidebar";
        table_temp[2955] =
                "Une étape de plus dans la personnalisation : la barre latérale droite de RI";
        table_temp[2962] =
                "When displayed, this control will take the place of {0}.";
        table_temp[2963] = "Lorsqu''il est affiché, ce contrôle prendra la place de {0}.";
        table_temp[2964] = "Blends";
        table_temp[2965] = "Mélanges";
        table_temp[2966] = "Detach sidebar";
        table_temp[2967] = "Détacher la barre latérale";
        table_temp[2968] =
                "Once switch controls are added, enable, configure, and rearrange them to your preferred order by dragging and dropping.";
        table_temp[2969] =
                "Une fois les contrôles de commutation ajoutés, activez-les, configurez-les et réorganisez-les dans l'ordre que vous préférez en les faisant glisser et en les déposant.";
        table_temp[2972] = "From above";
        table_temp[2973] = "Du dessus";
        table_temp[2978] = "Green lots (ID-Tag / Name)";
        table_temp[2979] = "Lots de café vert (N° d'identification / Nom)";
        table_temp[2980] = "Probat WebSocket (P III Series)";
        table_temp[2981] = "WebSocket Probat (P III Series)";
        table_temp[2982] =
                "Slider control values may be out of sync with the machine";
        table_temp[2983] =
                "Les valeurs du curseur de contrôle peuvent ne pas être synchronisées avec la machine";
        table_temp[2990] = "Description";
        table_temp[2991] = "Description";
        table_temp[2992] =
                "Some measurements below cannot be set up because there are no defined connectors matching their units (under 'Configuration').";
        table_temp[2993] =
                "Certaines mesures ci-dessous ne peuvent pas être configurées car il n'y a pas de connecteurs définis correspondant à leurs unités (sous «\u00a0Configuration\u00a0»).";
        table_temp[2994] =
                "Your pre-roast screen is now more efficient: whether you roast using “Between Batch Protocols” or not, you can now visualize " +
                "key information on sizable areas on each side of the screen.\n" +
                "\n" +
                "Also, you no longer need to choose between key information and your reference curve chart: open it on a separate dialog, " +
                "enlarge and analyze it in close detail.";
        table_temp[2995] =
                "Votre écran de pré-torréfaction est désormais plus efficace\u00a0: que vous utilisiez ou non «\u00a0Protocole entre broches\u00a0», " +
                "vous pouvez désormais visualiser les informations clés sur des zones importantes de chaque côté de l'écran.\n" +
                "\n" +
                "De plus, vous n'avez plus besoin de choisir entre les informations clés et votre graphique de courbe de référence\u00a0: " +
                "ouvrez-le dans une boîte de dialogue séparée, agrandissez-le et analysez-le en détail.";
        table_temp[2996] = "Measurement setup";
        table_temp[2997] = "Configuration des mesures";
        table_temp[2998] = "Not used";
        table_temp[2999] = "Non utilisé";
        table_temp[3006] = "Vortecs Pro PIDs";
        table_temp[3007] = "PID Vortecs Pro";
        table_temp[3008] = "Connector operational";
        // Plural array without placeholders. pluralEval(1) picks "Connecteur opérationnel" and
        // pluralEval(3) picks "Connecteurs opérationnels".
        table_temp[3009] = new String[]{"Connecteur opérationnel", "Connecteurs opérationnels"};
        table_temp[3010] =
                "Once slider controls are added, enable, configure, and rearrange them to your preferred order by dragging and dropping. " +
                "If set to display “as value” they will follow the same order as their corresponding measurements under “Machine > Measurements”, appearing directly below them.";
        table_temp[3011] =
                "Une fois les curseurs de contrôle ajoutés, activez-les, configurez-les et réorganisez-les dans l'ordre que vous préférez en les faisant glisser. " +
                "S'ils sont configurés pour s'afficher «\u00a0comme valeur\u00a0», ils suivront le même ordre que leurs mesures correspondantes sous «\u00a0Machine > Mesures\u00a0», apparaissant directement en dessous d'elles.";
        table_temp[3012] =
                "The Reference Information box is redefined. Choose and reorder parameters to monitor, displaying reference values alongside " +
                "current readings. If roast goals are configured on the web platform, they will display instead—giving you goal ranges and " +
                "live feedback to help you proactively stay on target and hit your goals while roasting.";
        table_temp[3013] =
                "La zone d'informations de référence est redéfinie. Choisissez et réorganisez les paramètres à surveiller, en affichant les valeurs de référence à côté des lectures en cours. " +
                "Si des objectifs de torréfaction sont configurés sur la plateforme web, ils s'afficheront à la place — vous donnant des plages d'objectifs et des retours en temps réel pour vous aider à rester proactivement sur la bonne voie et à atteindre vos objectifs lors de la torréfaction.";
        table_temp[3018] = "Customizing readouts";
        table_temp[3019] = "Personnalisation des affichages";
        table_temp[3022] = "Open the Pelviria Helpdesk in the browser";
        table_temp[3023] =
                "Ouvrir l'assistance Pelviria dans le navigateur";
        table_temp[3026] = "Critical Error";
        table_temp[3027] = "Erreur critique";
        table_temp[3044] =
                "Previously, when replaying a reference via the slider controls, all changes replayed were based on temperature. This resulted " +
                "in slider control increases not being made at the ideal time. We looked in depth at these cases and improved the feature, basing " +
                "gas control increases on time and, as before, control decreases on temperature.";
        table_temp[3045] =
                "Auparavant, lors de la répétition d'une référence via les curseurs de contrôle, toutes les modifications répétées étaient basées sur la température. Il en résultait que les augmentations du curseur n'étaient pas effectuées au moment idéal. Nous avons étudié ces cas en profondeur et amélioré la fonctionnalité, en basant les augmentations du contrôle du gaz sur la durée et, comme auparavant, les diminutions du contrôle sur la température.";
        table_temp[3048] = "Coffeetool PLC";
        table_temp[3049] = "PLC Coffeetool";
        table_temp[3056] = "Currently on {0}";
        table_temp[3057] = "Actuellement sur {0}";
        table_temp[3058] = "Pre-fill";
        table_temp[3059] = "Préremplir";
        table_temp[3074] = "Error saving alarms";
        table_temp[3075] = "Erreur lors de l'enregistrement des alarmes";
        table_temp[3076] = "Monitoring";
        table_temp[3077] = "Surveillance";
        table_temp[3078] = "Tasks";
        table_temp[3079] = "Tâches";
        table_temp[3082] =
                "Roasting Intelligence has been successfully synchronized with our servers.";
        table_temp[3083] =
                "Roasting Intelligence a bien été synchronisé avec nos serveurs.";
        table_temp[3086] = "Auto-start ready";
        table_temp[3087] = "Démarrage automatique prêt";
        table_temp[3088] = "To roast, first select a machine";
        table_temp[3089] = "Pour torréfier, sélectionnez d'abord une machine";
        table_temp[3104] = "No roasts to display";
        table_temp[3105] = "Aucune torréfaction à afficher";
        table_temp[3106] = "Replacement lots selection";
        table_temp[3107] = "Sélection des lots de remplacement";
        table_temp[3108] = "Bean temp. RoR/30s";
        table_temp[3109] = "Vitesse de chauffe du grain/30 s";
        table_temp[3110] = "Diedrich Gas and Airflow (Phidgets)";
        table_temp[3111] =
                "Gaz et arrivée d'air Diedrich (Phidget)";
        table_temp[3112] = "Start roasting";
        table_temp[3113] = "Commencer la torréfaction";
        table_temp[3126] = "Triggered when increasing and decreasing";
        table_temp[3127] =
                "Déclenché lors de l'augmentation et de la diminution";
        table_temp[3128] = "Reference chart";
        table_temp[3129] = "Graphique de référence";
        table_temp[3130] = "Cmd+1";
        table_temp[3131] = "Cmd+1";
        table_temp[3132] = "Number of roasts";
        table_temp[3133] = "Nombre de torréfactions";
        table_temp[3138] = "Analysis";
        table_temp[3139] = "Analyse";
        table_temp[3148] = "Coffee-Tech PIDs";
        table_temp[3149] = "PID Coffee-Tech";
        table_temp[3152] = "Continue offline";
        table_temp[3153] = "Continuer hors connexion";
        table_temp[3154] =
                "Start roasting (twice to force start)";
        table_temp[3155] =
                "Démarrer la torréfaction (deux fois pour forcer le démarrage)";
        table_temp[3160] =
                "The new version needs to be manually downloaded and installed.";
        table_temp[3161] =
                "La nouvelle version doit être téléchargée et installée manuellement.";
        table_temp[3172] = "Card (up to 5 slots)";
        table_temp[3173] = "Carte (jusqu'à 5 connecteurs)";
        table_temp[3174] =
                "Clarity, consistency, and hierarchy are core principles of Roasting Intelligence. We continuously refine interface elements, styles, " +
                "and colors to improve data readability and support confident, distraction-free decision-making.\n" +
                "\n" +
                "This release includes several UI improvements focused on clarity, structure, and usability.";
        table_temp[3175] =
                "La clarté, la cohérence et la hiérarchie sont les principes fondamentaux de Roasting Intelligence. Nous affinons continuellement les éléments de l'interface, les styles et les couleurs pour améliorer la lisibilité des données et favoriser une prise de décision confiante et sans distraction.\n" +
                "\n" +
                "Cette version comprend plusieurs améliorations de l'interface utilisateur axées sur la clarté, la structure et l'ergonomie.";
        table_temp[3180] =
                "Smart goals are only shown if the selected profile is affected by them or if they apply to all profiles.";
        table_temp[3181] =
                "Les objectifs intelligents ne sont affichés que si le profil sélectionné est concerné par eux ou s'ils s'appliquent à tous les profils.";
        table_temp[3182] =
                "The preferences file could not be read.\n" +
                "The default preferences have been restored.";
        table_temp[3183] =
                "Le fichier de préférences n'a pas pu être lu.\n" +
                "Les préférences par défaut ont été restaurées.";
        table_temp[3184] = "Drying";
        table_temp[3185] = "Séchage";
        // Worked probe: "Max".hashCode() is 77124, and 77124 % 2633 = 767, so the home key index
        // is 1534. That slot holds "Other charge temp.", so lookup steps by ((77124 % 2631) + 1)
        // << 1 = (825 + 1) * 2 = 1652, reaching 1534 + 1652 = 3186, which is this entry.
        table_temp[3186] = "Max";
        table_temp[3187] = "Max.";
        table_temp[3188] = "Fan speed control";
        table_temp[3189] =
                "Contrôle de la vitesse du ventilateur";
        table_temp[3194] = "Afterburner";
        table_temp[3195] = "Post-combustion";
        table_temp[3204] = "Measurement readouts";
        table_temp[3205] = "Affichages des mesures";
        table_temp[3208] = "Visual alert";
        table_temp[3209] = "Alerte visuelle";
        table_temp[3210] = "Lilla PLC";
        table_temp[3211] = "PLC Lilla";
        table_temp[3218] = "Hostname/IP address override";
        table_temp[3219] = "Remplacer le nom d'hôte/adresse IP";
        table_temp[3226] = "Hide past reference curve comments";
        table_temp[3227] = "Masquer les commentaires sur la courbe de référence passée";
        table_temp[3230] =
                "Auto-mark development events (only based on bean temperature available)";
        table_temp[3231] =
                "Marquage automatique des événements de développement (sur la base des températures de grain disponibles uniquement)";
        table_temp[3232] =
                "Find out more in this manual.";
        table_temp[3233] =
                "Découvrez plus d'informations dans ce manuel.";
        table_temp[3238] = "Pressure at 0% [Pa]";
        table_temp[3239] = "Pression à 0 % [Pa]";
        table_temp[3240] = "Abort roasting";
        table_temp[3241] = "Abandonner la torréfaction";
        table_temp[3242] = "“Meet the reference” relative smart goal";
        table_temp[3243] = "Objectif intelligent relatif « Conforme à la référence »";
        table_temp[3244] = "Integer (32-bit)";
        table_temp[3245] = "Nombre entier (32-bit)";
        table_temp[3246] = "Inlet temp.";
        table_temp[3247] = "Temp. d'entrée";
        table_temp[3248] =
                "Phidgets Differential Air Pressure Sensor [Pa]";
        table_temp[3249] =
                "Capteur de pression d'air différentielle Phidgets [Pa]";
        table_temp[3258] = "Login with browser";
        table_temp[3259] = "Connexion avec navigateur";
        table_temp[3262] = "Configuration";
        table_temp[3263] = "Configuration";
        table_temp[3264] = "Between batch time exceeded";
        table_temp[3265] = "Temps d'entre broches dépassé";
        table_temp[3268] =
                "Type a name for the blend and select how much of each roast (PR) to blend. At least two blend components are required.";
        table_temp[3269] =
                "Saisissez un nom pour le mélange et sélectionnez la quantité de chaque torréfaction (PR) à mélanger. Au moins deux composants de mélange sont requis.";
        table_temp[3270] = "Current at 100% [mA]";
        table_temp[3271] = "Courant à 100 % [mA]";
        table_temp[3272] = "Blends list updated";
        table_temp[3273] = "Liste des mélanges mise à jour";
        table_temp[3278] = "Switch to system print dialogue";
        table_temp[3279] =
                "Passer à la boîte de dialogue d'impression du système";
        table_temp[3280] = "Please select a machine!";
        table_temp[3281] =
                "Veuillez sélectionner une machine\u00a0!";
        table_temp[3282] = "Set temperature";
        table_temp[3283] = "Définir la température";
        table_temp[3284] = "Interface Tour";
        table_temp[3285] = "Visite de l'interface";
        table_temp[3290] =
                "Displayed values may not reflect the machine's actual state. Slider control values only take effect if the setting \"Pelviria - Enable Roasting\" is enabled in the IMF machine's control panel and the machine is in roasting phase.";
        table_temp[3291] =
                "Les valeurs affichées peuvent ne pas refléter l'état réel de la machine. Les valeurs du contrôle par curseur ne prennent effet que si le paramètre « Pelviria - Enable Roasting » est activé dans le panneau de commande de la machine IMF et que la machine est en phase de torréfaction.";
        table_temp[3292] = "Window closing";
        table_temp[3293] = "Fermeture de la fenêtre";
        table_temp[3302] = "Two-wire mode";
        table_temp[3303] = "Mode deux fils";
        table_temp[3306] = "Reference comments";
        table_temp[3307] = "Commentaires sur les références";
        table_temp[3318] =
                "Roasting Intelligence requires the <i>{0}</i> and <i>{1}</i> packages to be installed.";
        table_temp[3319] =
                "Roasting Intelligence nécessite l''installation des packs <i>{0}</i> et <i>{1}</i>.";
        table_temp[3330] = "POST-ROAST PROFILE BLEND";
        table_temp[3331] = "MÉLANGE DE PROFIL APRÈS TORRÉFACTION";
        table_temp[3332] = "ACTIVE";
        table_temp[3333] = "ACTIF";
        table_temp[3356] = "Auto-start not ready";
        table_temp[3357] = "Démarrage automatique non prêt";
        table_temp[3360] = "Start of roast";
        table_temp[3361] = "Début de la torréfaction";
        table_temp[3372] = "By default, roasting into negative values is allowed.";
        table_temp[3373] = "Par défaut, la torréfaction avec des valeurs négatives est autorisée.";
        table_temp[3374] = "Profile notes";
        table_temp[3375] = "Commentaires sur le profil";
        table_temp[3376] = "Celsius";
        table_temp[3377] = "Celsius";
        table_temp[3380] = "AUTOMATIC UPDATES DISABLED";
        table_temp[3381] = "MISES À JOUR AUTOMATIQUES DÉSACTIVÉES";
        table_temp[3386] = "New version available";
        table_temp[3387] = "Nouvelle version disponible";
        table_temp[3388] = "Env. temp.";
        table_temp[3389] = "Temp. ambiante";
        table_temp[3394] = "Remaining";
        table_temp[3395] = "Restant";
        table_temp[3400] = "No machine selected";
        table_temp[3401] = "Aucune machine sélectionnée";
        table_temp[3404] =
                "To ensure all information is displayed, note the following:\n";
        table_temp[3405] =
                "Pour vous assurer que toutes les informations sont affichées, veuillez noter ce qui suit :\n";
        table_temp[3406] = "Marked as";
        table_temp[3407] = "Marqué comme";
        table_temp[3412] =
                "Old alerts - 30 seconds before first crack and end of profile - have been fully enhanced!\n" +
                "\n" +
                "Now create as many alerts as you'd like, defining:\n" +
                "• What is monitored (bean temperature, time, or profile events).\n" +
                "• Target value and direction to be approached from.\n" +
                "• Applicable roast phase.\n" +
                "• Whether the alert should be visual, audible, or both, as well as the preferred sound and color.";
        table_temp[3413] =
                "Les anciennes alertes - 30 secondes avant le premier crack et la fin du profil - ont été entièrement améliorées !\n" +
                "\n" +
                "Maintenant, créez autant d'alertes que vous le souhaitez, en définissant :\n" +
                "• Ce qui est surveillé (température des grains, temps ou événements du profil).\n" +
                "• Valeur cible et direction d'approche.\n" +
                "• Phase de torréfaction applicable.\n" +
                "• Si l'alerte doit être visuelle, sonore, ou les deux, ainsi que le son et la couleur préférés.";
        table_temp[3416] = "Roast value 1 / 2";
        table_temp[3417] = "Couleur de torréfaction 1 / 2";
        table_temp[3418] = "Alerts sound repetition";
        table_temp[3419] = "Répétition des sons d'alertes";
        table_temp[3426] =
                "Reset chart axes to the preferences defaults";
        table_temp[3427] =
                "Réinitialiser les axes du graphique aux préférences par défaut";
        table_temp[3448] = "Discharge";
        table_temp[3449] = "Déchargement";
        table_temp[3456] = "Exhaust";
        table_temp[3457] = "Échappement";
        table_temp[3458] = "Typhoon PLC";
        table_temp[3459] = "PLC Typhoon";
        table_temp[3464] =
                "Bean temperature and RoR prediction curves";
        table_temp[3465] =
                "Courbes de prédiction de la température des grains et de la RoR";
        table_temp[3470] = "System default";
        table_temp[3471] = "Valeur système par défaut";
        table_temp[3472] =
                "Bending RI to your needs: Detachable Sidebars";
        table_temp[3473] =
                "Adaptez RI à vos besoins\u00a0: Barres latérales détachables";
        table_temp[3476] = "Absolute smart goal";
        table_temp[3477] = "Objectif intelligent absolu";
        table_temp[3478] = "Add airflow comment";
        table_temp[3479] = "Ajouter un commentaire sur l'arrivée d'air";
        table_temp[3480] = "Green grading";
        table_temp[3481] = "Qualité du café vert";
        table_temp[3496] = "Marked as reference on {0}";
        table_temp[3497] = "Marqué comme référence sur {0}";
        table_temp[3498] = "Reference parameters";
        table_temp[3499] = "Paramètres de référence";
        table_temp[3500] = "Latest production cupping";
        table_temp[3501] = "Dernière dégustation";
        table_temp[3502] = "Roasted by";
        table_temp[3503] = "Torréfié par";
        table_temp[3504] = "Drum speed control";
        table_temp[3505] = "Contrôle de vitesse de tambour";
        table_temp[3506] = "Print preview";
        table_temp[3507] = "Aperçu avant impression";
        table_temp[3510] =
                "The roast will start automatically when the hopper is opened and end automatically when the emission door is opened and the beans are released.";
        table_temp[3511] =
                "La torréfaction démarre automatiquement lorsque la trémie est ouverte et s'arrête automatiquement lorsque la porte du tambour est ouverte et que les grains sont déchargés.";
        table_temp[3512] =
                "The support ticket could not be created!\n" +
                "Please try again or contact us directly\n" +
                "by sending an email to support@vendor.example.";
        table_temp[3513] =
                "La création du ticket d'assistance a échoué\u00a0!\n" +
                "Veuillez réessayer ou nous contacter directement\n" +
                "à support@vendor.example.";
        table_temp[3514] = "Coffed Auto PLC";
        table_temp[3515] = "Coffed PLC automatique";
        table_temp[3518] = "Setting a reference curve";
        table_temp[3519] = "Définir une courbe de référence";
        table_temp[3524] = "Login";
        table_temp[3525] = "Connexion";
        table_temp[3528] = "At the top";
        table_temp[3529] = "En haut";
        table_temp[3534] =
                "Get informed about new software updates and notifications from the Pelviria team.";
        table_temp[3535] =
                "Informez-vous sur les nouvelles mises à jour logicielles et recevez des notifications de l'équipe Pelviria.";
        table_temp[3542] =
                "Stay informed with the new “System” sidebar";
        table_temp[3543] =
                "Restez informé avec la nouvelle barre latérale « Système\u00a0»";
        table_temp[3544] = "Unavailable";
        table_temp[3545] = "Indisponible";
        table_temp[3556] =
                "Double-check the information. Blends can only be edited or deleted in the web platform.";
        table_temp[3557] =
                "Vérifiez bien les informations. Les mélanges ne peuvent être modifiés ou supprimés que sur la plateforme web.";
        table_temp[3558] = "Flick possibility detected";
        table_temp[3559] = "Possibilité de pic de RoR détectée";
        table_temp[3564] =
                "Demo control (fake control doing nothing)";
        table_temp[3565] =
                "Contrôle de démonstration (contrôle factice qui ne fait rien)";
        table_temp[3566] = "Besca Auto PLC";
        table_temp[3567] = "Bresca Auto PLC";
        table_temp[3572] = "Burner temp.";
        table_temp[3573] = "Temp. du brûleur";
        table_temp[3578] = "Decimal with 3 digits (32-bit)";
        table_temp[3579] = "Décimale à 3\u00a0chiffres (32-bit)";
        table_temp[3586] = "Triggered before and after event";
        table_temp[3587] =
                "Déclenché avant et après l'événement";
        table_temp[3596] = "Register burner temp.";
        table_temp[3597] = "Registre Temp. du brûleur";
        table_temp[3598] =
                "Hover on comments added below to edit or delete them.";
        table_temp[3599] =
                "Survolez les commentaires ajoutés ci-dessous pour les modifier ou les supprimer.";
        table_temp[3602] =
                "No parameters or smart goals to display";
        table_temp[3603] =
                "Aucun paramètre ni objectif à afficher";
        table_temp[3606] =
                "We continue adding ways to customise RI to your needs:\n" +
                "• Drag to adjust the width of the Right Sidebar.\n" +
                "• Drag to resize the division between readouts & the reference box, allowing you to visualize & scroll through all reference comments at once.\n" +
                "• Plus, on small screens, enable a condensed readouts layout (Preferences > Interface > Measurement Readouts).";
        table_temp[3607] =
                "Nous continuons à ajouter des moyens de personnaliser RI selon vos besoins :\n" +
                "• Faites glisser pour ajuster la largeur de la barre latérale droite.\n" +
                "• Faites glisser pour redimensionner la division entre les affichages et la boîte de référence, vous permettant de visualiser et de faire défiler tous les commentaires de référence en une seule fois.\n" +
                "• De plus, sur les petits écrans, activez une mise en page condensée des affichages (Préférences > Interface > Affichages des mesures).";
        table_temp[3608] = "Bean temp. RoR/60s";
        table_temp[3609] = "Vitesse de chauffe du grain/60 s";
        table_temp[3610] = "To do";
        table_temp[3611] = "À faire";
        table_temp[3612] = "Failed";
        table_temp[3613] = "Échec";
        table_temp[3628] =
                "The user’s permissions to access Roasting Intelligence for the following group and its associated machines were revoked: <b>{0}</b>.";
        // The pattern contains {0}, so the elision in "l'utilisateur" is written as a doubled
        // apostrophe ('') to format as one. The <b> tags stay around the placeholder as in the
        // key.
        table_temp[3629] =
                "Les autorisations de l''utilisateur pour accéder à Roasting Intelligence pour le groupe suivant et ses machines associées ont été révoquées : <b>{0}</b>.";
        table_temp[3640] = "Green inventory";
        table_temp[3641] = "Stock";
        table_temp[3644] =
                "Configure at least one channel to start roasting!\n" +
                "Open \"Preferences -> Machine\" and select a probe type, a curve name and enable visibility.";
        table_temp[3645] =
                "Vous devez configurer au moins un canal pour pouvoir commencer la torréfaction\u00a0!\n" +
                "Allez dans «\u00a0Préférences\u00a0>\u00a0Machine\u00a0», puis sélectionnez un type de sonde et un nom de courbe, et activez la visibilité.";
        table_temp[3654] = "Drying, Maillard, Development time";
        table_temp[3655] =
                "Séchage, réaction de Maillard, temps de développement";
        table_temp[3668] =
                "Once measurements are added to the list below, you can enable, configure, and rearrange them in your desired order using drag and drop.";
        table_temp[3669] =
                "Une fois les mesures ajoutées à la liste ci-dessous, vous pouvez les activer, les configurer et les réorganiser dans l'ordre souhaité par glisser-déposer.";
        table_temp[3686] =
                "See more keyboard shortcuts";
        table_temp[3687] =
                "Voir plus de raccourcis clavier";
        table_temp[3692] = "Duration";
        table_temp[3693] = "Durée";
        table_temp[3708] =
                "The time expression doesn’t affect the RoR calculation but only shows your preferred measurement unit for temperature increments. " +
                "E.g. 10 °C per 5 s or 20°C per 10 s. Default value: 60 s.";
        table_temp[3709] =
                "L'expression de temps n'affecte pas le calcul de la RoR mais montre seulement votre unité de mesure préférée pour les augmentations de température. " +
                "Par ex., 10°\u00a0C par 5\u00a0s ou 20°\u00a0C par 10\u00a0s. Valeur par défaut : 60\u00a0s.";
        table_temp[3712] = "Sensitive";
        table_temp[3713] = "Sensible";
        table_temp[3724] = "Giesen PLC";
        table_temp[3725] = "PLC Giesen";
        table_temp[3726] = "Lowest temperature";
        table_temp[3727] = "Température la plus basse";
        table_temp[3728] =
                "Insufficient weight for the next roast!";
        table_temp[3729] =
                "Poids insuffisant pour la prochaine torréfaction !";
        table_temp[3736] = "Nordic Coffee PIDs/PLC";
        table_temp[3737] = "PID Nordic Coffee/PLC";
        table_temp[3738] = "SELECTED";
        table_temp[3739] = "SÉLECTIONNÉ";
        table_temp[3740] =
                "Bending RI to your needs: Reorder measurements";
        table_temp[3741] = "Adaptez RI à vos besoins\u00a0: Réorganiser les mesures";
        table_temp[3744] = "Print selected blend label";
        table_temp[3745] = "Imprimer l'étiquette du mélange sélectionné";
        table_temp[3746] = "What's New?";
        table_temp[3747] = "Quoi de neuf\u00a0?";
        table_temp[3758] = "Keyboard\004Enter";
        table_temp[3759] = "Entrer";
        table_temp[3764] = "Blend with profile";
        table_temp[3765] = "Mélanger avec un profil";
        table_temp[3766] = "Value";
        table_temp[3767] = "Valeur";
        table_temp[3768] = "Open the System sidebar";
        table_temp[3769] = "Ouvrir la barre latérale Système";
        table_temp[3776] = "Dashboard";
        table_temp[3777] = "Tableau de bord";
        table_temp[3778] =
                "After the first roast the between batch protocol will be shown here.";
        table_temp[3779] =
                "Après la première torréfaction, le protocole entre broches sera affiché ici.";
        table_temp[3780] =
                "Your current application version ({0}) is lower than the minimum required version ({1})!\n" +
                "Please install an update from {2}!";
        table_temp[3781] =
                "Votre version de l'application ({0}) est antérieure à la version minimale requise ({1})\u00a0!\n" +
                "Veuillez installer une mise à jour depuis {2}\u00a0!";
        table_temp[3784] = "Zoom in/out roast chart";
        table_temp[3785] = "Zoomer/dézoomer le graphique de torréfaction";
        table_temp[3788] = "Instructions";
        table_temp[3789] = "Instructions";
        table_temp[3790] =
                "Access to group denied! Missing or invalid permissions.";
        table_temp[3791] =
                "Accès au groupe refusé ! Autorisations manquantes ou invalides.";
        table_temp[3792] = "Triggered before event";
        table_temp[3793] = "Déclenché avant l'événement";
        table_temp[3800] =
                "Dismiss alerts and close dialogs and popup windows";
        table_temp[3801] =
                "Ignorer les alertes et fermer toutes les boîtes de dialogue et les fenêtres contextuelles";
        table_temp[3802] =
                "Phidgets Thermocouple Sensor (TMP1101)";
        table_temp[3803] = "Capteur thermocouple Phidgets (TMP1101)";
        table_temp[3812] = "Phidgets RTD Sensor (TMP1200)";
        table_temp[3813] = "Capteur de températures à résistance Phidgets (TMP1200)";
        table_temp[3818] = "+- (Numpad)";
        table_temp[3819] = "+- (pad numérique)";
        table_temp[3822] = "Language";
        table_temp[3823] = "Langue";
        table_temp[3824] = "Drum speed";
        table_temp[3825] = "Vitesse du tambour";
        table_temp[3826] = "Do you want to delete “{0}”?";
        table_temp[3827] = "Voulez-vous supprimer «\u00a0{0}\u00a0» ?";
        table_temp[3834] = "First crack prediction";
        table_temp[3835] = "Prédiction de premier crack";
        table_temp[3852] = "Reset to default";
        table_temp[3853] = "Réinitialiser sur défaut";
        table_temp[3858] = "Add connector";
        table_temp[3859] = "Ajouter un connecteur";
        table_temp[3860] =
                "Make your measurement readouts more compact with the prominence each of them needs, based on your needs.\n" +
                "\n" +
                "Define their size, display their RoR side by side and group or rearrange them in columns using their drag and drop feature.";
        table_temp[3861] =
                "Rendez vos affichages de mesures plus compacts avec l'importance dont chacun a besoin, selon vos besoins.\n" +
                "\n" +
                "Définissez leur taille, affichez leur RoR côte à côte, et regroupez-les ou réorganisez-les en colonnes en utilisant leur fonction de glisser-déposer.";
        table_temp[3864] = "Phidgets/Shihlin controls (USB port on the back)";
        table_temp[3865] = "Commandes Phidgets/Shihlin (port USB à l'arrière)";
        table_temp[3872] =
                "The alarms file could not be written.";
        table_temp[3873] =
                "Le fichier des alarmes n'a pas pu être écrit.";
        table_temp[3874] = "Text";
        table_temp[3875] = "Texte";
        table_temp[3876] = "Open keyboard shortcuts";
        table_temp[3877] = "Ouvrir les raccourcis clavier";
        table_temp[3880] = "New keyboard shortcuts";
        table_temp[3881] = "Nouveaux raccourcis clavier";
        table_temp[3882] = "Serial port";
        table_temp[3883] = "Port série";
        table_temp[3886] =
                "One of the essential parts of Roasting Intelligence:\n" +
                "\n" +
                "• Control your roast progress with the Start, Abort, Stop and Upload command buttons.\n" +
                "• Turn any enabled Smart assistant On or Off.\n" +
                "• Observe your roast KPIs like duration, development, between batch timer, and more.";
        table_temp[3887] =
                "L'un des éléments essentiels du RI\u00a0:\n" +
                "\n" +
                "• Contrôlez la progression de votre torréfaction à l'aide des boutons de commande Début, Abandonner, Arrêter et Téléverser.\n" +
                "• Activez ou désactivez n'importe quel assistant intelligent activé.\n" +
                "• Observez les indicateurs clés de votre torréfaction, comme la durée, le développement, la minuterie entre les broches, etc.";
        table_temp[3888] = "n/a";
        table_temp[3889] = "n.a.";
        table_temp[3892] =
                "To add a comment simply click on the chart. The comment will appear at the exact time where you clicked. You can of course change the time if you want!";
        table_temp[3893] =
                "Pour ajouter un commentaire, il vous suffit de cliquer sur le graphique. Votre commentaire apparaîtra à l'instant exact où vous aurez cliqué. Vous pourrez bien entendu modifier le minutage si nécessaire\u00a0!";
        table_temp[3896] = "Increase/decrease gas control (always)";
        table_temp[3897] = "Commande gaz augmentation/baisse (toujours)";
        table_temp[3908] =
                "We’ve revamped RI’s keyboard shortcuts! Our goal? To base them on universal shortcuts, make them easier to remember & " +
                "conflict-free, and make space for other shortcuts coming soon.\n" +
                "\n" +
                "The featured image is an example of some key actions on an English keyboard. We recommend checking the new shortcuts " +
                "before you start roasting.";
        table_temp[3909] =
                "Nous avons réorganisé les raccourcis clavier de RI\u00a0! Notre objectif\u00a0? Les baser sur les raccourcis universels, les rendre plus faciles à mémoriser et sans conflit, et faire de la place pour d'autres futurs raccourcis.\n" +
                "\n" +
                "L'image présentée est un exemple d'actions clés sur un clavier anglais. Nous vous recommandons de vérifier les nouveaux raccourcis avant de commencer à torréfier.";
        table_temp[3916] = "Lower gas limit";
        table_temp[3917] = "Limite inférieure de gaz";
        table_temp[3918] = "Triggered when decreasing";
        table_temp[3919] = "Déclenché lors de la diminution";
        table_temp[3920] = "Closed";
        table_temp[3921] = "Clôturée(s)";
        table_temp[3944] =
                "View, edit or delete comments during warm-up, pre-roast or throughout the roast.";
        table_temp[3945] =
                "Visualiser, modifier ou supprimer les commentaires pendant l'échauffement, avant la torréfaction ou pendant toute la durée de la torréfaction.";
        table_temp[3950] = "System";
        table_temp[3951] = "Système";
        table_temp[3958] = "Lower fan speed limit";
        table_temp[3959] = "Limite inférieure de vitesse de ventilateur";
        table_temp[3966] =
                "Tooltips that provide information about the usage and behaviour of certain tools.";
        table_temp[3967] =
                "Des infobulles qui fournissent des informations sur l'utilisation et le comportement de certains outils.";
        table_temp[3970] =
                "Before you can start roasting, you must select a machine and the measurements you want to be displayed.";
        table_temp[3971] =
                "Avant de pouvoir commencer à torréfier, vous devez sélectionner une machine et les mesures que vous souhaitez voir affichées.";
        table_temp[3972] =
                "The machine configuration file could not be read.\n" +
                "Please select your machine to re-load the preferences.";
        table_temp[3973] =
                "Le fichier de configuration de la machine n'a pas pu être lu.\n" +
                "Veuillez sélectionner votre machine pour recharger les préférences.";
        table_temp[3974] =
                "Your account has been put on hold!";
        table_temp[3975] =
                "Votre compte a été bloqué\u00a0!";
        table_temp[3976] = "Error marking reference:";
        table_temp[3977] = "Erreur de marquage de référence :";
        table_temp[3984] = "Machine controls";
        table_temp[3985] = "Contrôles de la machine";
        table_temp[3998] = "Disable";
        table_temp[3999] = "Désactiver";
        table_temp[4000] = "Menu sidebars and shortcuts";
        table_temp[4001] = "Raccourcis et barres latérales de menu";
        table_temp[4008] = "Temp.";
        table_temp[4009] = "Temp.";
        table_temp[4014] = "Won't do";
        table_temp[4015] = "Ne fera pas";
        table_temp[4016] = "Add gas comment";
        table_temp[4017] = "Ajouter un commentaire sur le gaz";
        table_temp[4022] =
                "Enabled measurement curves and the between batch timer will be displayed when a roast is finished and before a new roast starts.";
        table_temp[4023] =
                "Les courbes de mesure activées et le minuteur d'entre broches seront affichés quand une torréfaction est terminée et avant le début d'une nouvelle torréfaction.";
        table_temp[4024] = "Select a format";
        table_temp[4025] = "Sélectionner un format";
        table_temp[4026] = "Kirsch+Mausser PLC";
        table_temp[4027] = "PLC Kirsch+Mausser";
        table_temp[4028] =
                "• Weight outliers: discrepancies between machine capacity and the roasted batch start weights.";
        table_temp[4029] =
                "• Valeurs extrêmes de poids : écarts entre la capacité de la machine et les poids de départ des torréfactions terminées.";
        table_temp[4030] =
                "Generic Modbus over Network (TCP)";
        table_temp[4031] =
                "Modbus générique sur réseau (TCP)";
        table_temp[4032] = "Relative smart goals";
        table_temp[4033] = "Objectifs intelligents relatifs";
        table_temp[4034] = "Name of a sound\004Warning 2";
        table_temp[4035] = "Avertissement 2";
        table_temp[4038] = "Remember me on this device";
        table_temp[4039] = "Se souvenir de moi sur cet appareil";
        table_temp[4040] = "Check for updates";
        table_temp[4041] = "Vérifier les mises à jour";
        table_temp[4042] =
                "The new <b>“System” sidebar</b> keeps you updated with your system’s status—whether it’s fully operational or facing issues. " +
                "It provides clear information, suggested actions, and notifications of any new updates available so that you can stay in control " +
                "and avoid production surprises.";
        table_temp[4043] =
                "La nouvelle <b>barre latérale «\u00a0Système\u00a0»</b> vous tient informé de l'état de votre système, qu'il soit pleinement opérationnel ou qu'il rencontre des problèmes. " +
                "Elle fournit des informations claires, des actions suggérées et des notifications de nouvelles mises à jour disponibles pour que vous restiez en contrôle " +
                "et évitiez les surprises pendant la production.";
        table_temp[4044] = "Switch controls";
        table_temp[4045] = "Contrôles de commutation";
        // The context "Keyboard" separates this key name from other uses of the word. The French
        // value is a different label, not a copy of the English one.
        table_temp[4048] = "Keyboard\004Meta";
        table_temp[4049] = "Mod";
        table_temp[4050] = "Success";
        table_temp[4051] = "Réussi";
        table_temp[4064] = "Turning point";
        table_temp[4065] = "Point de balance";
        table_temp[4066] = "Print selected roast label";
        table_temp[4067] = "Imprimer l'étiquette de la torréfaction sélectionnée";
        table_temp[4070] = "Yang-Chia PIDs";
        table_temp[4071] = "PID Yang Chia";
        table_temp[4072] = "Show separator";
        table_temp[4073] = "Afficher le séparateur";
        table_temp[4074] = "Smart alerts";
        table_temp[4075] = "Alertes intelligentes";
        table_temp[4076] =
                "As pioneers in introducing machine learning to roasting, we’re now taking it further. We’ve refined our original algorithms to improve " +
                "the reliability of First crack prediction. Spend less time guessing and fewer batches dialing in coffees with AI that understands your unique roasting environment better than ever before.";
        table_temp[4077] =
                "En tant que pionniers dans l'introduction de l'apprentissage automatique dans le domaine de la torréfaction, nous avons décidé d'aller encore plus loin. Nous avons affiné nos algorithmes d'origine pour améliorer la fiabilité de la prédiction du premier crack. Passez moins de temps en suppositions et réduisez le nombre de fournées nécessaires à la composition de vos cafés grâce à une IA qui comprend votre environnement de torréfaction unique mieux que jamais.";
        table_temp[4078] = "What's new?";
        table_temp[4079] = "Quoi de neuf\u00a0?";
        table_temp[4080] = "Before and after";
        table_temp[4081] = "Avant et après";
        table_temp[4082] = "Team members";
        table_temp[4083] = "Intervenants";
        table_temp[4084] = "Proaster PIDs (Autonics TK4S)";
        table_temp[4085] = "PID Proaster (Autonics TK4S)";
        table_temp[4094] =
                "Pre-blends: More flexibility on profile ratios";
        table_temp[4095] =
                "Pré-mélanges\u00a0: Plus de flexibilité dans les rapports de profil";
        table_temp[4096] = "Current at 0% [mA]";
        table_temp[4097] = "Courant à 0 % [mA]";
        table_temp[4098] = "Show control sliders";
        table_temp[4099] = "Afficher les curseurs de contrôle";
        table_temp[4116] =
                "Visualize your reference parameters and goals at all times in the “Parameters and goals” box — and get live feedback " +
                "as your web-configured goals are met or missed.";
        table_temp[4117] =
                "Visualisez vos paramètres de référence et vos objectifs à tout moment dans la zone « Paramètres et objectifs » — et obtenez un retour en " +
                "temps réel lorsque vos objectifs configurés sur le Web sont atteints ou manqués.";
        table_temp[4118] = "Version";
        table_temp[4119] = "Version";
        table_temp[4120] = "Update";
        table_temp[4121] = "Mettre à jour";
        table_temp[4122] =
                "Synchronize your production schedule from our web platform.";
        table_temp[4123] =
                "Synchronisez votre programme de production depuis notre plateforme web.";
        table_temp[4130] = "Preferences";
        table_temp[4131] = "Préférences";
        table_temp[4136] =
                "Temperature drop required to trigger these events. To detect the start the threshold has to be reached within 30 seconds, " +
                "for the end within 5 seconds.";
        table_temp[4137] =
                "Chute de température nécessaire pour déclencher ces événements. Pour détecter le début de la torréfaction, le seuil doit être atteint en 30\u00a0secondes\u00a0; " +
                "pour détecter la fin de la torréfaction, il doit être atteint en 5\u00a0secondes.";
        table_temp[4138] = "BellaTW PIDs";
        table_temp[4139] = "BellaTW PIDs";
        table_temp[4152] = "Stop";
        table_temp[4153] = "Arrêter";
        table_temp[4162] = "Berto PIDs";
        table_temp[4163] = "PID Berto";
        // The value keeps the key's <b> heading, its blank lines and the <a href="{0}"> link, so
        // the single argument fills the link target in both languages.
        table_temp[4170] =
                "<b>Some troubleshooting steps</b>\n" +
                "\n" +
                "Check the physical connection between the roasting machine and the computer.\n" +
                "\n" +
                "If the problem persists, submit a ticket using the Support sidebar (log files will be attached automatically), or visit " +
                "<a href=\"{0}\">the following link</a>.";
        table_temp[4171] =
                "<b>Quelques étapes de dépannage</b>\n" +
                "\n" +
                "Vérifiez la connexion physique entre la machine de torréfaction et l'ordinateur.\n" +
                "\n" +
                "Si le problème persiste, envoyez un ticket via la barre latérale d'assistance (les fichiers journaux seront automatiquement joints), " +
                "ou visitez <a href=\"{0}\">le lien suivant</a>.";
        table_temp[4172] = "Upper fan speed limit";
        table_temp[4173] = "Limite supérieure de vitesse de ventilateur";
        table_temp[4184] = "Mark now";
        table_temp[4185] = "Marquer maintenant";
        table_temp[4186] = "Descriptors";
        table_temp[4187] = "Descripteurs";
        table_temp[4188] = "Create blend";
        table_temp[4189] = "Créer un mélange";
        table_temp[4192] = "Template";
        table_temp[4193] = "Modèle";
        table_temp[4194] =
                "The selected profile must have a reference value assigned for the parameter, and a pre-set goal matching the selected " +
                "profile and parameter.\n";
        table_temp[4195] =
                "Le profil sélectionné doit avoir une valeur de référence assignée pour le paramètre, ainsi qu'un objectif prédéfini correspondant au profil et au paramètre sélectionnés.\n";
        table_temp[4198] = "_Preferences";
        table_temp[4199] = "_Préférences";
        table_temp[4204] = "Generic Siemens S7 over Network";
        table_temp[4205] = "Siemens\u00a0S7 générique sur réseau";
        table_temp[4206] = "Synchronization pending";
        table_temp[4207] = "Synchronisation en attente";
        // Worked probe with wrap-around: "Date".hashCode() is 2122702, which gives home index
        // (2122702 % 2633 = 504) << 1 = 1008, where "Online help" sits. The step is ((2122702 %
        // 2631 = 2116) + 1) << 1 = 4234. The first probe reaches 5242, which holds "Yearly"; the
        // next sum, 9476, wraps to 9476 - 5266 = 4210, this slot.
        table_temp[4210] = "Date";
        table_temp[4211] = "Date";
        table_temp[4212] = "Afterburner 2";
        table_temp[4213] = "Post-combustion\u00a02";
        table_temp[4220] = "Modulation";
        table_temp[4221] = "Modulation";
        table_temp[4224] = "With {0} this version will be disabled!";
        table_temp[4225] =
                "Avec {0}, cette version sera désactivée\u00a0!";
        table_temp[4228] = "Smart detection";
        table_temp[4229] = "Détection intelligente";
        table_temp[4254] =
                "We’ve introduced a new section in the System sidebar called “Activity insights”, where you can track key metrics like roasted and " +
                "aborted batches, as well as weight outliers since your last login. We’ll continue expanding these insights to provide greater value " +
                "and clarity as to how the application is used.";
        table_temp[4255] =
                "Nous avons introduit une nouvelle section dans la barre latérale Système appelée « Aperçus d'activité », où vous pouvez suivre " +
                "des indicateurs clés tels que les torréfactions terminées et annulées, ainsi que les valeurs extrêmes de poids depuis votre dernière connexion. " +
                "Nous continuerons à enrichir ces aperçus pour proposer plus de valeur et de clarté quant à l'utilisation de l'application.";
        table_temp[4258] = "Weight\noutliers";
        table_temp[4259] = "Valeurs extrêmes\nde poids";
        table_temp[4264] =
                "Some of the changes will only be applied after a restart of the Roasting intelligence application. The application is closed now.";
        table_temp[4265] =
                "Certaines modifications nécessitent le redémarrage de l'application Roasting Intelligence. L'application va se fermer.";
        table_temp[4286] = "Roast labels";
        table_temp[4287] = "Étiquettes de torréfaction";
        table_temp[4288] = "Standby";
        table_temp[4289] = "Veille";
        table_temp[4292] = "End weight is greater than start weight!";
        table_temp[4293] =
                "Le poids final est supérieur au poids initial\u00a0!";
        table_temp[4294] =
                "The following machine was deleted in the web platform: <b>{0}</b>.";
        table_temp[4295] =
                "La machine suivante a été supprimée sur la plateforme web : <b>{0}</b>.";
        table_temp[4300] = "Start weight is larger than the machine's capacity!";
        table_temp[4301] = "Le poids initial est supérieur à la capacité de la machine\u00a0!";
        table_temp[4304] = "Measurements using this connector will be disconnected.";
        // Plural array whose singular form has no {0}. For n = 1 the caller gets "La mesure
        // utilisant ce connecteur sera déconnectée.", and for n = 3 the second form gives "3
        // mesures utilisant ce connecteur seront déconnectées.".
        table_temp[4305] =
                new String[]{"La mesure utilisant ce connecteur sera déconnectée.",
                "{0} mesures utilisant ce connecteur seront déconnectées."};
        table_temp[4306] = "Return temp.";
        table_temp[4307] = "Temp. de retour";
        table_temp[4308] = "About these statistics";
        table_temp[4309] = "À propos de ces statistiques";
        table_temp[4324] = "+{0} day";
        // The French forms put a no-break space between "+" and the number. For n = 1 the result
        // is "+ 1 jour", and for n = 10 it is "+ 10 jours".
        table_temp[4325] = new String[]{"+\u00a0{0} jour", "+\u00a0{0} jours"};
        table_temp[4328] = "Custom name";
        table_temp[4329] = "Nom personnalisé";
        table_temp[4330] =
                "Minimum value must be a positive value";
        table_temp[4331] =
                "La valeur minimum doit être positive";
        table_temp[4350] = "Drum pressure control";
        table_temp[4351] = "Contrôle de la pression de tambour";
        table_temp[4356] =
                "Hint: Credentials are the same as for the Pelviria web platform.";
        table_temp[4357] =
                "Astuce\u00a0: ces identifiants sont les mêmes que ceux de la plateforme en ligne Pelviria.";
        table_temp[4360] =
                "Type something…";
        table_temp[4361] =
                "Saisissez quelque chose…";
        table_temp[4374] =
                "Error loading native library!";
        table_temp[4375] =
                "Impossible de charger la bibliothèque native\u00a0!";
        table_temp[4376] =
                "Transducer 6 wc (IR-12 with natural gas)";
        table_temp[4377] =
                "Transducteur 6\u00a0wc (IR-12 au gaz naturel)";
        table_temp[4380] = "Bottom";
        table_temp[4381] = "Bas";
        table_temp[4384] =
                "To log out of the web platform as well, please use your browser.";
        table_temp[4385] =
                "Pour vous déconnecter également de la plateforme web, veuillez utiliser votre navigateur.";
        table_temp[4390] =
                "Weight (Start / End / Loss)";
        table_temp[4391] =
                "Poids (initial/final/perte)";
        table_temp[4392] = "Delete";
        table_temp[4393] = "Supprimer";
        table_temp[4398] = "Reference value";
        table_temp[4399] = "Valeur de référence";
        table_temp[4400] =
                "First crack prediction and gas measurement need to be enabled in order for the flick prediction to work. A flick can be influenced by gas management around the first crack.";
        table_temp[4401] =
                "La prédiction du premier crack et la mesure de gaz doivent être activés pour que la prédiction de pic fonctionne. Un pic peut être influencé par la gestion de gaz à l'approche du premier crack.";
        table_temp[4404] =
                "To start your roast, please select a lot for every component";
        table_temp[4405] =
                "Pour commencer votre torréfaction, sélectionnez un lot pour chaque composant";
        table_temp[4416] =
                "Blend “{0}” cannot be created: {1}";
        table_temp[4417] =
                "Le mélange « {0}\u00a0» ne peut pas être créé : {1}";
        table_temp[4426] = "Modbus function";
        table_temp[4427] = "Fonction Modbus";
        table_temp[4428] =
                "For more information about setting a reference, visit our manual:";
        table_temp[4429] =
                "Pour plus d'informations sur comment définir une référence, veuillez consulter notre manuel :";
        table_temp[4434] = "Factor";
        table_temp[4435] = "Facteur";
        table_temp[4438] =
                "No profile loaded!";
        table_temp[4439] =
                "Aucun profil chargé\u00a0!";
        table_temp[4440] = "Roasted";
        table_temp[4441] = "Torréfié";
        table_temp[4442] = "Upload sync failed";
        table_temp[4443] = "Échec de la synchronisation de téléversement";
        table_temp[4444] = "Bring machine control window to front";
        table_temp[4445] = "Ramener la fenêtre de contrôle de la machine au premier plan";
        table_temp[4446] =
                "For the change to take effect you have to log out of your operating system account!";
        table_temp[4447] =
                "Pour que la modification soit prise en compte, vous devez vous déconnecter de votre système d'exploitation\u00a0!";
        table_temp[4448] = "Configure";
        table_temp[4449] = "Configurer";
        table_temp[4452] = "Parameters and goals";
        table_temp[4453] = "Paramètres et objectifs";
        table_temp[4456] = "Hub port";
        table_temp[4457] = "Port de hub";
        table_temp[4470] = "After";
        table_temp[4471] = "Après";
        table_temp[4474] =
                "San Franciscan PID";
        table_temp[4475] =
                "Régulateur PID San\u00a0Franciscan";
        // {0} follows a line break in both texts, so the inserted command appears on a line of its
        // own.
        table_temp[4482] =
                "Execute the following command on the terminal:\n" +
                "{0}";
        table_temp[4483] =
                "Exécutez la commande suivante sur le terminal\u00a0:\n" +
                "{0}";
        table_temp[4494] = "End of roast";
        table_temp[4495] = "Fin de la torréfaction";
        table_temp[4500] = "Events";
        table_temp[4501] = "Événements";
        table_temp[4508] =
                "Please note, all of your data is intact and will be instantly accessible once this issue is resolved. We value our relationship " +
                "with you tremendously and apologize in advance for any interruption to your business activities.";
        table_temp[4509] =
                "Veuillez noter que toutes vos données sont intactes. Vous pourrez y accéder instantanément dès que le problème aura été résolu. " +
                "Nous sommes très heureux de collaborer avec vous et vous prions de nous excuser pour la gêne occasionnée.";
        table_temp[4512] = "Vortex";
        table_temp[4513] = "Vortex";
        table_temp[4518] = "Final score";
        table_temp[4519] = "Note finale";
        table_temp[4526] = "Keyboard\004Space";
        table_temp[4527] = "Espace";
        table_temp[4530] = "Bean temp. RoR/10s";
        table_temp[4531] = "Vitesse de chauffe du grain/10 s";
        table_temp[4536] = "Syncing data ...";
        table_temp[4537] =
                "Synchronisation en cours…";
        table_temp[4550] =
                "A pre-set goal matching the selected profile and parameter is required.";
        table_temp[4551] =
                "Un objectif prédéfini correspondant au profil et au paramètre sélectionnés est requis.";
        table_temp[4552] = "Total blend weight";
        table_temp[4553] = "Poids total du mélange";
        table_temp[4560] = "Notes";
        table_temp[4561] = "Commentaires";
        table_temp[4562] =
                "• Roasted batches: started, stopped and uploaded.";
        table_temp[4563] =
                "• Torréfactions terminées : démarrées, arrêtées et téléversées.";
        table_temp[4564] = "Open in browser";
        table_temp[4565] = "Ouvrir dans le navigateur";
        table_temp[4572] =
                "We keep building smart tools to support you while roasting! How does the tracking assistant work? First, " +
                "it analyzes a profile’s reference for up to 2 minutes and then makes the necessary gas and airflow changes " +
                "to track the reference as close as possible.\n" +
                "\n" +
                "Important: The tool doesn’t automate roasting and a roasters oversight is always required.";
        table_temp[4573] =
                "Nous continuons à développer des outils intelligents pour vous aider pendant la torréfaction\u00a0! Comment fonctionne l'assistant de suivi\u00a0? Tout d'abord, il analyse la référence d'un profil pendant jusqu'à 2 minutes, puis il effectue les changements de gaz et d'arrivée d'air nécessaires pour se rapprocher le plus possible de la référence.\n" +
                "\n" +
                "Important\u00a0: L'outil n'automatise pas la torréfaction et il est toujours nécessaire de superviser le torréfacteur.";
        table_temp[4576] = "Between batch timer";
        table_temp[4577] = "Minuteur entre broches";
        table_temp[4578] = "_Logout";
        table_temp[4579] = "_Se déconnecter";
        table_temp[4580] =
                "Clear local data linked to my account";
        table_temp[4581] =
                "Effacer les données locales liées à mon compte";
        table_temp[4582] = "Slot";
        table_temp[4583] = "Connecteur";
        table_temp[4586] = "Select all";
        table_temp[4587] = "Tout sélectionner";
        // Two placeholders separated by "\n": {0} fills the label line and {1} the next line, in
        // the same order in both languages.
        table_temp[4592] =
                "Download and install the temperature sensor driver for {0}:\n" +
                "{1}";
        table_temp[4593] =
                "Téléchargez et installez le pilote de la sonde de température pour {0}:\n" +
                "{1}";
        table_temp[4596] =
                "Say goodbye to the old RI4 “Measurement values” window, where your curve values were displayed every 30 seconds.\n" +
                "\n" +
                "In RI5, the power is in your hands: get axis values of your chart by simply using mouse coordinates for insights on potential " +
                "trajectories, while also discovering current curves values and deviations from those of your reference curve.";
        table_temp[4597] =
                "Dites adieu à l'ancienne fenêtre «\u00a0Valeurs de mesure\u00a0» de RI4, dans laquelle les valeurs de vos courbes étaient affichées toutes les 30 secondes.\n" +
                "\n" +
                "Dans RI5, le pouvoir est entre vos mains\u00a0: récupérez les valeurs des axes de votre graphique en utilisant simplement les coordonnées de la souris pour obtenir des informations sur les trajectoires potentielles, tout en découvrant les valeurs des courbes actuelles et les écarts par rapport à celles de votre courbe de référence.";
        table_temp[4598] = "Attention";
        table_temp[4599] = "Attention";
        table_temp[4600] = "Maillard";
        table_temp[4601] = "Réaction de Maillard";
        table_temp[4608] = "Check all versions release notes";
        table_temp[4609] = "Consulter les notes de toutes les versions";
        table_temp[4610] = "Storage format";
        table_temp[4611] = "Format de stockage";
        table_temp[4616] =
                "Use the Replay button to replicate a roast by following the profile’s slider control changes. This feature resets the slider controls " +
                "to the starting setting of a profile at the end of the roast cycle after the selected delay.";
        table_temp[4617] =
                "Appuyez sur le bouton Répéter pour répliquer la torréfaction en fonction des changements de position des curseurs de contrôle dans le profil. " +
                "Une fois le délai défini écoulé et après la fin du cycle de torréfaction, les curseurs reviennent à leur position d'origine.";
        table_temp[4630] = "Synchronize";
        table_temp[4631] = "Synchronisation";
        table_temp[4648] = "From above and below";
        table_temp[4649] = "Du dessus et du dessous";
        table_temp[4654] = "Login failed";
        table_temp[4655] = "Connexion impossible";
        table_temp[4656] =
                "The application cannot be synchronized. Please contact our support team.";
        table_temp[4657] =
                "L'application ne peut pas être synchronisée. Veuillez contacter notre équipe d'assistance.";
        table_temp[4664] =
                "We suggest using the recommended (standard) RoR curve setting. If you are experiencing too much interference/noise, check the link " +
                "below for troubleshooting related issues, like isolating the probes. Otherwise, the “Noise smoothing” RoR setting can be used.";
        table_temp[4665] =
                "Nous vous suggérons d'utiliser le réglage de courbe RoR (standard). Si vous continuez à avoir trop d'interférences/de variations, regardez le lien " +
                "ci-dessous pour les problèmes de résolution de pannes, comme l'isolation des sondes. Autrement, le réglage «\u00a0lissage de variations\u00a0» de la RoR peut être utilisé.";
        table_temp[4670] = "Synchronization failed";
        table_temp[4671] = "Échec de synchronisation";
        table_temp[4672] =
                "If you need to reduce the RoR curve noise, you can use this setting to apply a smoothing filter. But first we recommend checking the link below for troubleshooting related issues, like isolating the probes.";
        table_temp[4673] =
                "Si vous devez réduire les «\u00a0variations\u00a0» de courbe RoR, vous pouvez utiliser ce réglage pour appliquer un filtre lissant. Mais nous vous recommandons d'abord de regarder le lien ci-dessous pour les problèmes de résolution des pannes, comme isoler les sondes.";
        table_temp[4678] = "Save roast";
        table_temp[4679] = "Enregistrer la torréfaction";
        table_temp[4682] = "Curve analyzer";
        table_temp[4683] = "Analyseur de courbe";
        table_temp[4684] =
                "Fabrica Roasters PIDs";
        table_temp[4685] =
                "Fabrica Roasters PIDs";
        table_temp[4686] = "Shutting down ...";
        table_temp[4687] = "Arrêt en cours…";
        table_temp[4690] = "PAST";
        table_temp[4691] = "PASSÉ";
        table_temp[4692] = "Number of repeats for an alert sound";
        table_temp[4693] = "Nombre de répétitions pour un son d'alerte";
        table_temp[4694] = "_Exit";
        table_temp[4695] = "_Quitter";
        table_temp[4698] = "_Synchronize";
        table_temp[4699] = "_Synchronisation";
        table_temp[4700] = "Flick";
        table_temp[4701] = "Pic de RoR (Flick)";
        table_temp[4714] = "Lower drum speed limit";
        table_temp[4715] = "Limite inférieure de vitesse de tambour";
        table_temp[4726] = "Development";
        table_temp[4727] = "Développement";
        table_temp[4730] = "Anyone";
        table_temp[4731] = "Tout le monde";
        table_temp[4738] =
                "Negative values allowed! All times are recalculated in relation to this value.";
        table_temp[4739] =
                "Valeurs négatives autorisées\u00a0! Tous les minutages sont recalculés par rapport à cette valeur.";
        table_temp[4748] = "The blend could not be created";
        table_temp[4749] = "Le mélange n'a pas pu être créé";
        table_temp[4750] =
                "Do you want to abort this roast and discard all recorded data?";
        table_temp[4751] =
                "Voulez-vous vraiment abandonner cette torréfaction et abandonner toutes les données enregistrées\u00a0?";
        table_temp[4752] =
                "Display triggered alerts with in-app notifications";
        table_temp[4753] =
                "Afficher les alertes déclenchées avec des notifications intégrées";
        table_temp[4760] =
                "Got it! Don't show again on the next initialization";
        table_temp[4761] =
                "Compris\u00a0! Ne plus afficher lors de la prochaine initialisation";
        table_temp[4766] = "Machine";
        table_temp[4767] = "Machine";
        table_temp[4782] = "About Rate of Rise (RoR)";
        table_temp[4783] = "À propos de la Vitesse de chauffe (RoR)";
        table_temp[4786] = "Blend manually";
        table_temp[4787] = "Mélanger manuellement";
        table_temp[4788] =
                "Error connecting to {0}!";
        table_temp[4789] =
                "Impossible de se connecter à {0}\u00a0!";
        table_temp[4800] = "Coffed Manual PIDs";
        table_temp[4801] = "PID manuel pour café";
        table_temp[4804] = "End weight";
        table_temp[4805] = "Poids final";
        table_temp[4806] = "Connector setup";
        table_temp[4807] = "Configuration du connecteur";
        table_temp[4816] = "Start and end of a roast";
        table_temp[4817] = "Début et fin d'une torréfaction";
        table_temp[4828] = "Big-Endian word order (32-bit)";
        table_temp[4829] = "Ordre des mots Big-Endian (32-bit)";
        table_temp[4830] =
                "The user permissions for the following group were modified: <b>{0}</b>";
        table_temp[4831] =
                "Les autorisations d''utilisateur pour le groupe suivant ont été modifiées : <b>{0}</b>";
        table_temp[4832] = "Delta controls (Standard control panel)";
        table_temp[4833] =
                "Contrôles Delta (Panneau de contrôle standard)";
        table_temp[4838] =
                "Keyboard shortcuts: more efficient and memorable";
        table_temp[4839] =
                "Raccourcis clavier\u00a0: Plus efficaces et mémorisables";
        table_temp[4840] = "Bean temp. RoR/15s";
        table_temp[4841] = "Vitesse de chauffe du grain/15 s";
        table_temp[4858] =
                "Adjust the alert volume if it should be different from your system.";
        table_temp[4859] =
                "Ajustez le volume des alertes si celui-ci doit être différent de celui de votre système.";
        table_temp[4864] = "Triggered after event";
        table_temp[4865] = "Déclenché après l'événement";
        table_temp[4870] = "Select/deselect a single entry";
        table_temp[4871] = "Sélectionner/déselectionner une seule entrée";
        table_temp[4872] = "Orientation";
        table_temp[4873] = "Orientation";
        table_temp[4876] =
                "Measurement readings cannot be displayed. Please check your machine hardware connection.";
        table_temp[4877] =
                "Les relevés de mesure ne peuvent pas être affichés. Veuillez vérifier la connexion matérielle de votre machine.";
        table_temp[4878] = "Minimum/maximum value required";
        table_temp[4879] = "Valeur minimum/maximum requise";
        table_temp[4880] = "Decimal with 1 digit (32-bit)";
        table_temp[4881] = "Décimale à 1\u00a0chiffre (32-bit)";
        table_temp[4886] =
                "Condense measurement readouts layout space";
        table_temp[4887] =
                "Condenser l'espace de mise en page des affichages de mesures";
        table_temp[4900] = "Submit a support ticket";
        table_temp[4901] = "Envoyer un ticket d'assistance";
        table_temp[4904] = "Phidget/Delta controls (data port on control panel and Phidget)";
        table_temp[4905] = "Commandes Phidget/Delta (port de données sur panneau de commande et Phidget)";
        table_temp[4906] = "Between batch protocol";
        table_temp[4907] = "Protocole entre broches";
        table_temp[4908] = "Save";
        table_temp[4909] = "Enregistrer";
        table_temp[4910] =
                "Display “Between batch” curves and timer during pre- and post-roast";
        table_temp[4911] =
                "Afficher les courbes «\u00a0Entre broches\u00a0» et l'horloge pendant la pré-torréfaction et la post-torréfaction";
        table_temp[4912] = "Phidget hub";
        table_temp[4913] = "Hub phidget";
        table_temp[4914] = "Confirm in {0}";
        table_temp[4915] = "Confirmer dans {0}";
        table_temp[4918] = "_Help";
        table_temp[4919] = "_Aide";
        table_temp[4920] =
                "The blend with profile “{0}” was created and uploaded to our servers";
        table_temp[4921] =
                "Le mélange avec le profil «\u00a0{0}\u00a0» a été créé et téléversé sur nos serveurs";
        table_temp[4924] =
                "An active internet connection is required to change the machine preferences.";
        table_temp[4925] =
                "Une connexion Internet active est nécessaire pour modifier les préférences de la machine.";
        table_temp[4926] = "Type";
        table_temp[4927] = "Type";
        table_temp[4930] = "Login cancelled by the user";
        table_temp[4931] = "Connexion annulée par l'utilisateur";
        table_temp[4938] = "Below";
        table_temp[4939] = "En dessous";
        table_temp[4944] =
                "Synchronize local data with the Pelviria web platform";
        table_temp[4945] =
                "Synchroniser les données locales avec la plateforme web Pelviria";
        table_temp[4946] = "Add";
        table_temp[4947] = "Ajouter";
        table_temp[4950] = "Lot not available";
        table_temp[4951] = "Lot non disponible";
        table_temp[4954] = "Current roast";
        table_temp[4955] = "Torréfaction actuelle";
        table_temp[4960] =
                "Useful to see the gas curve as comments, without overcrowding the roast chart.";
        table_temp[4961] =
                "Utile pour voir la courbe des gaz sous forme de commentaires, sans encombrer le graphique de la torréfaction.";
        table_temp[4968] = "Error packing files";
        table_temp[4969] = "Erreur de compression des fichiers";
        table_temp[4974] = "Register bean temp.";
        table_temp[4975] = "Registre Temp. du grain";
        table_temp[4984] = "Error loading file {0}";
        table_temp[4985] = "Erreur lors du chargement du fichier {0}";
        table_temp[4988] = "General";
        table_temp[4989] = "Général";
        table_temp[4990] =
                "Machine event-based auto-start and end of roast";
        table_temp[4991] =
                "Démarrage et fin automatiques de torréfaction en fonction des événements";
        table_temp[4992] = "Height";
        table_temp[4993] = "Hauteur";
        table_temp[4994] = "Santoker (over Bluetooth)";
        table_temp[4995] = "Santoker (via Bluetooth)";
        table_temp[5002] = "Mark as done";
        table_temp[5003] = "Marquer comme terminée";
        table_temp[5004] = "Wiring mode";
        table_temp[5005] = "Mode de câblage";
        table_temp[5008] = "The machine is not connected!";
        table_temp[5009] = "La machine n'est pas connectée !";
        table_temp[5014] = "Replay";
        table_temp[5015] = "Replay";
        table_temp[5016] = "Upper gas limit";
        table_temp[5017] = "Limite supérieure de gaz";
        table_temp[5020] = "Units";
        table_temp[5021] = "Unités";
        table_temp[5030] = "Encoding";
        table_temp[5031] = "Encodage en cours";
        table_temp[5036] = "Select multiple adjacent entries";
        table_temp[5037] = "Sélectionner plusieurs entrées adjacentes";
        table_temp[5050] = "Text comments";
        table_temp[5051] = "Commentaires texte";
        table_temp[5066] =
                "End of roast detected! Do you want to stop roasting?";
        table_temp[5067] =
                "Fin de torréfaction détectée\u00a0! Voulez-vous arrêter la torréfaction\u00a0?";
        table_temp[5072] = "Fully operational";
        table_temp[5073] = "Entièrement opérationnel";
    }

    /**
     * Returns the English plural texts, in the same order as the table indices of the String[]
     * values they belong to, from "goals" at index 457 up to "+{0} days" at index 4325. Eleven
     * entries match the eleven String[] values in the table.
     */
    public static final String[] get_msgid_plural_table() {
        // A new array is built on every call, so a caller that changes its copy cannot affect the
        // next caller.
        return (new String[] { 
            "goals", "{0} unsynchronized files are still waiting for upload!", "+{0} roasts", "batches", "Connectors not operational", "{0,number,#0} tasks selected", "blends", "Every {0} roasts", "Connectors operational", "{0} measurements using this connector will be disconnected.", 
            "+{0} days"
         });
    }

    // Open-addressing hash table of key/value pairs, probed by double hashing.
    public Object lookup(String s) {
        // The key's String.hashCode drives both the home slot and the probe step. A null key
        // throws NullPointerException here, before any slot is read.
        int i = s.hashCode();
        // The mask clears the sign bit so the remainder is never negative; Integer.MIN_VALUE, for
        // example, masks to 0 and yields index 0. % binds tighter than <<, so this computes (h %
        // 2633) * 2, an even key index in the range 0 to 5264.
        int j = (i & 0x7fffffff) % 2633 << 1;
        Object obj = table[j];
        // An empty home slot means the key is absent. For example, "Hot" hashes to 72749, giving
        // 72749 % 2633 = 1658 and index 3316, which is never filled, so lookup returns null at
        // once.
        if (obj == null)
            return null;
        // Keys are compared with equals, not by reference. The value always sits at the odd index
        // right after its key.
        if (s.equals(obj))
            return table[j + 1];
        // + binds tighter than <<, so the step is ((h % 2631) + 1) * 2: an even number from 2 to
        // 5262 that is never 0. Because 2633 is prime, every step from 1 to 2631 slots is coprime
        // to it, so the probe sequence visits all 2633 slots before repeating.
        for (int k = (i & 0x7fffffff) % 2631 + 1 << 1;;) {
            // Subtracting 5266 wraps the index back into the array. A single subtraction is enough
            // because both j and k are below 5266, so their sum is below 10532.
            if ((j += k) >= 5266)
                j -= 5266;
            obj = table[j];
            // Hitting an empty slot ends the search with null. Index 2 is never filled and the
            // probe visits every slot, so this loop always ends, either here or at a match.
            if (obj == null)
                return null;
            // A match further along the chain returns its paired value, either a String or a
            // String[] of plural forms.
            if (s.equals(obj))
                return table[j + 1];
        }
    }

    /**
     * ResourceBundle.getObject calls this method. A null result makes ResourceBundle try the
     * parent bundle and, if none has the key, throw MissingResourceException.
     */
    public Object handleGetObject(String s) throws MissingResourceException {
        Object obj = lookup(s);
        // For plural entries, only the first (singular) form is returned here. Getting the plural
        // form requires calling lookup directly and indexing the array with pluralEval.
        if (obj instanceof String[])
            return ((String[])obj)[0];
        else
            return obj;
    }

    /**
     * Returns the parent field that ResourceBundle.getBundle sets when it chains this bundle to a
     * less specific one. The result is null when no parent was set.
     */
    public ResourceBundle getParent() {
        return parent;
    }

    /**
     * Yields only the keys stored in this table, in array index order rather than insertion order.
     * Each call returns a new enumeration with its own position.
     */
    public Enumeration getKeys() {
        return new Enumeration() {

            public boolean hasMoreElements() {
                // Only idx is compared to the bound, because nextElement and the initializer
                // always leave idx either on a filled key slot or exactly at 5266.
                return idx < 5266;
            }

            public Object nextElement() {
                // The current key is read before advancing, so the returned element is the slot
                // that idx pointed to on entry.
                Object obj = table[idx];
                // Steps by 2 to stay on key indices, skipping empty slots until a filled one or
                // the end. Once idx is 5266, a further call reads past the array and throws
                // ArrayIndexOutOfBoundsException, so callers must check hasMoreElements first.
                do
                    idx += 2;
                while (idx < 5266 && table[idx] == null);
                return obj;
            }

            // Per-enumeration cursor over key indices. It always stays even and at most 5266.
            private int idx;

            
            {
                // The instance initializer moves idx to the first filled key slot before any call.
                // Index 0 holds the header's key, so enumeration starts there and the header key
                // is returned first.
                for (idx = 0; idx < 5266 && table[idx] == null; idx += 2);
            }
        }
;
    }


    /**
     * Applies the catalog header's rule, plural = (n > 1), to choose an index into a two-form
     * String[] value.
     */
    public static long pluralEval(long n) {
        // Counts of 0 and 1, and any negative count, give 0, the singular form; 2 and above give
        // 1. For example, pluralEval(0) = 0 picks "objectif" and pluralEval(2) = 1 picks
        // "objectifs".
        return (long)(n <= 1L ? 0 : 1);
    }

    /**
     * Fills the remaining pairs at indices 5074 to 5263, continuing the layout that part 0 uses.
     * Its literals write non-ASCII characters as octal escapes instead of typing them directly.
     */
    static void clinit_part_1(Object obj[]) {
        obj[5074] = "Green lot(s)";
        // Octal escapes such as \351 are Java character escapes for Latin-1 code points. \351 is
        // the same "é" that part 0 writes literally, so this value matches how part 0 would spell
        // it.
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
        // The "\n\n" before {0} sets the inserted folder path off on its own paragraph, and the
        // French keeps that layout.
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
        // The "<" characters are plain text, because outside braces MessageFormat gives them no
        // meaning. All three placeholders keep their order in the French.
        obj[5196] = "{0}: Version {1} (< {2}) not supported!";
        obj[5197] = "{0} : Version {1} (< {2}) non prise en charge\240!";
        obj[5206] = "Preview";
        obj[5207] = "Aper\347u";
        obj[5208] = "Kraffe PLC";
        obj[5209] = "PLC Kraffe";
        obj[5212] = "Expand";
        obj[5213] = "D\351velopper";
        obj[5224] = "MANUAL BLEND";
        // Uppercase accented letters use their own escapes: \311 is "É", so the capitalized value
        // keeps its accent.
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
        // This is the highest pair the table fills (key 5262, value 5263). The last pair, indices
        // 5264 and 5265, stays null and serves as another empty slot for probing.
        obj[5262] = "Error updating roast: {0}";
        obj[5263] = "Erreur lors de la mise \340 jour de la torr\351faction\240: {0}";
    }
}
