import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages_de extends ResourceBundle {
	private static final String[] msgid_plural_table= {
		"{0} unsynchronized files are still waiting for upload!", 
		"Every {0} roasts", 
		"+{0} days",
		"Sources connected",
		"+{0} roasts"
	};

	private static final Object[] table;
	static {
		Object[] o = new Object[3082];
		o[0] = "";
		o[1] = "Project-Id-Version: roasting-intelligence\n"
				+ "Report-Msgid-Bugs-To: \n"
				+ "PO-Revision-Date: 2024-07-02 11:13\n"
				+ "Last-Translator: \n"
				+ "Language-Team: German\n"
				+ "Language: de_DE\n"
				+ "MIME-Version: 1.0\n"
				+ "Content-Type: text/plain; charset=UTF-8\n"
				+ "Content-Transfer-Encoding: 8bit\n"
				+ "Plural-Forms: nplurals=2; plural=(n != 1);\n"
				+ "X-Crowdin-Project: roasting-intelligence\n"
				+ "X-Crowdin-Project-ID: <CROWDIN_PROJECT_ID>\n"
				+ "X-Crowdin-Language: de\n"
				+ "X-Crowdin-File: /develop/po/roastingintelligence.pot\n"
				+ "X-Crowdin-File-ID: 452\n";
		o[4] = "Green lots (ID-Tag / Name)";
		o[5] = "Grün-Chargen (ID-Tag/Name)";
		o[6] = "Roasted";
		o[7] = "Geröstet";
		o[12] = "Attention";
		o[13] = "Achtung";
		o[22] = "You can read our manual to learn more about the Rate of Rise:";
		o[23] = "In unserem Leitfaden finden Sie weitere Infos über die Rate of Rise:";
		o[24] = "For more information about the flick, follow the manual\u2019s link in Preferences > Smart Predictions.";
		o[25] = "Weitere Informationen über den Flick erhalten Sie im Leitfaden über Präferenzen > Smarte Prognosen.";
		o[30] = "Keyboard shortcuts: more efficient and memorable";
		o[31] = "Tastenkombinationen: effizienter und leichter zu merken";
		o[32] = "Chart lines";
		o[33] = "Diagrammlinien";
		o[36] = "Configuration";
		o[37] = "Einstellungen";
		o[38] = "Generic Modbus over Network (TCP)";
		o[39] = "Generisches Modbus über Netzwerk (TCP)";
		o[40] = "Your pre-roast screen is now more efficient: whether you roast using “Between Batch Protocols” or not, you can now visualize key information on sizable areas on each side of the screen.\n"
				+ "\n"
				+ "Also, you no longer need to choose between key information and your reference curve chart: open it on a separate dialog, enlarge and analyze it in close detail.";
		o[41] = "Ihr Vorröstungsbildschirm ist jetzt effizienter: Unabhängig davon, ob Sie die Röstung mit „Protokoll zwischen Chargen“ durchführen oder nicht, können Sie jetzt die wichtigsten Informationen in großen Bereichen auf jeder Seite des Bildschirms anzeigen.\n"
				+ "\n"
				+ "Außerdem müssen Sie nicht mehr zwischen den wichtigen Informationen und Ihrem Referenzkurvendiagramm wählen: Öffnen Sie diese in einem separaten Dialog, vergrößern Sie sie und analysieren Sie sie im Detail.";
		o[42] = "Error loading Phidget driver!";
		o[43] = "Fehler beim Laden des Sensortreibers!";
		o[44] = "Register burner temp.";
		o[45] = "Register Brennertemp.";
		o[46] = "Directly from RI, open your Preferences and reorder your machine measurements via drag and drop.\n"
				+ "\n"
				+ "This step towards customization is required for another improvement coming out soon: organizing your measurements hierarchically and in one or two columns. You\u2019ll decide, based on your needs.";
		o[47] = "Öffnen Sie direkt von RI aus Ihre Einstellungen und ordnen Sie Ihre Maschinenmesswerte per Drag & Drop neu an.\n"
				+ "\n"
				+ "Dieser Schritt zur Anpassung ist für eine weitere Verbesserung erforderlich, die in Kürze verfügbar sein wird: die hierarchische Anordnung Ihrer Messwerte in einer oder zwei Spalten. Sie entscheiden je nach Ihren Bedürfnissen.";
		o[50] = "Curve analyzer";
		o[51] = "Kurvenanalyse";
		o[52] = "Reference roast";
		o[53] = "Referenzröstung";
		o[68] = "Remaining";
		o[69] = "Geplant";
		o[72] = "Abort roasting";
		o[73] = "Röstung abbrechen";
		o[76] = "Turning point";
		o[77] = "Wendepunkt";
		o[82] = "Yearly";
		o[83] = "Jährlich";
		o[94] = "Information";
		o[95] = "Information";
		o[102] = "Maillard";
		o[103] = "Maillard";
		o[104] = "Decimal with 1 digit (16-bit)";
		o[105] = "Dezimalzahl mit 1 Stelle (16-bit)";
		o[110] = "The time expression doesn\u2019t affect the RoR calculation but only shows your preferred measurement unit for temperature increments. E.g. 10 °C per 5 s or 20°C per 10 s. Default value: 60 s.";
		o[111] = "Die eingestellte Zeit hat keinen Einfluss auf die RoR-Berechnung, sondern zeigt nur die von Ihnen bevorzugte Maßeinheit für Temperaturschritte, z. B. 10 °C alle 5 Sek. oder 20 °C alle 10 Sek. Automatischer Wert: 60 Sek.";
		o[114] = "On the upper section of the main menu (below the Pelviria logo) you’ll find the RI sidebars: key elements to help you handle your production, task prompts, comments created while roasting a batch, and more. You can detach and minimize them as needed.\n"
				+ "\n"
				+ "On the lower section, you’ll find quick access to preferences or to perform a sync at any time.";
		o[115] = "Im oberen Bereich des Hauptmenüs (unter dem Pelviria-Logo) finden Sie die RI-Seitenleisten: Wichtige Elemente, die Ihnen helfen, Ihre Produktion zu steuern, Aufgabenaufforderungen, Anmerkungen, die während der Röstung einer Charge erstellt werden, und mehr. Sie können diese nach Bedarf ausblenden und minimieren.";
		o[118] = "Detect start when temperature drops by";
		o[119] = "Start erkennen bei Temperaturabfall um";
		o[126] = "Hover on comments below to edit or delete.";
		o[127] = "Mauszeiger über die Anmerkungen unten bewegen, um sie zu bearbeiten oder zu löschen.";
		o[128] = "Slave Id bean temp.";
		o[129] = "Slave Id Bohnentemp.";
		o[138] = "ID-Tag";
		o[139] = "ID-Tag";
		o[140] = "Reference curve";
		o[141] = "Referenzkurve";
		o[144] = "User is not in any groups!";
		o[145] = "Der Benutzer ist in keiner Gruppe Mitglied!";
		o[148] = "Max";
		o[149] = "Max";
		o[150] = "Data bits";
		o[151] = "Datenbits";
		o[152] = "Password";
		o[153] = "Passwort";
		o[166] = "Reference chart";
		o[167] = "Referenzdiagramm";
		o[170] = "Recommended";
		o[171] = "Empfohlen";
		o[176] = "Save roast";
		o[177] = "Röstung speichern";
		o[178] = "Error updating roast!";
		o[179] = "Fehler beim Aktualisieren der Röstung!";
		o[180] = "Bean temp.";
		o[181] = "Bohnentemp.";
		o[184] = "Smart replay";
		o[185] = "Intelligente Wiedergabe";
		o[186] = "Edit";
		o[187] = "Bearbeiten";
		o[188] = "Additional comments";
		o[189] = "Zusätzliche Anmerkungen";
		o[190] = "Statistics";
		o[191] = "Statistik";
		o[194] = "Mark as done";
		o[195] = "Als erledigt markieren";
		o[196] = "Open the application preferences";
		o[197] = "Anwendungseinstellungen öffnen";
		o[204] = "Username and password required!";
		o[205] = "Benutzername und Passwort müssen angegeben werden!";
		o[218] = "MCR Series (data port on control panel)";
		o[219] = "MCR-Serie (Datenport auf Bedienfeld)";
		o[220] = "Text comment";
		o[221] = "Textkommentar";
		o[222] = "Celsius";
		o[223] = "Celsius";
		o[224] = "Prediction:";
		o[225] = "Prognose:";
		o[228] = "Toggle assistant";
		o[229] = "Assistent einschalten";
		o[240] = "Got it! Don't show again on the next initialization";
		o[241] = "Verstanden! Bei der nächsten Initialisierung nicht mehr anzeigen";
		o[244] = "The installed Phidgets driver ({0}) is older than the minimum recommended version ({1})!";
		o[245] = "Der installierte Phidget-Treiber ({0}) ist älter als die empfohlene minimale Version ({1}).";
		o[248] = "Goals:";
		o[249] = "Ziele:";
		o[252] = "Login";
		o[253] = "Login";
		o[260] = "Discard";
		o[261] = "Verwerfen";
		o[262] = "Error saving preferences";
		o[263] = "Fehler beim Speichern der Einstellungen";
		o[264] = "Are you experiencing any issues? Submit a ticket to our team. We\u2019ll answer as soon as possible.";
		o[265] = "Treten bei Ihnen Probleme auf? Senden Sie ein Ticket an unser Team. Wir werden Ihnen so schnell wie möglich antworten.";
		o[266] = "Drum pressure";
		o[267] = "Trommeldruck";
		o[270] = "Card (up to 5 slots)";
		o[271] = "Karte (bis 5\u00a0Slots)";
		o[274] = "We have recently attempted to contact your business regarding your Pelviria account multiple times, but have yet to receive a reply. Please contact {0} for assistance in quickly regaining access to your account. If you are reading this message outside US business hours (7:00 am-5:00 pm PST) or EU business hours (8:00 am-6:00 pm CET) please copy {1} in your email to our accounting department.";
		o[275] = "Wir haben vor kurzem mehrmals versucht, Ihr Unternehmen im Zusammenhang mit Ihrem Pelviria-Konto zu kontaktieren, haben jedoch noch keine Antwort erhalten. Bitte wenden Sie sich an {0}, um schnell wieder Zugang zu Ihrem Konto zu erhalten. Wenn Sie diese Nachricht außerhalb der US-amerikanischen Geschäftszeiten (07:00 Uhr bis 17:00 Uhr (PST)) oder der EU (08:00 Uhr bis 18:00 Uhr MEZ) lesen, kopieren Sie bitte {1} in Ihre E-Mail an unsere Buchhaltungsabteilung.";
		o[276] = "Add color change comment";
		o[277] = "Anmerkung zur Farbänderung hinzufügen";
		o[286] = "Probat WebSocket (P III Series)";
		o[287] = "Probat WebSocket (P-III-Serie)";
		o[288] = "Done";
		o[289] = "Fertig";
		o[290] = "QR-Code";
		o[291] = "QR-Code";
		o[292] = "Decimal with 1 digit (32-bit)";
		o[293] = "Dezimalzahl mit 1 Stelle (32-bit)";
		o[294] = "Syncing ...";
		o[295] = "Synchronisiere ...";
		o[296] = "Two-columns pre-roast screen layout";
		o[297] = "Zweispaltiges Layout des Vorröstungsbildschirms";
		o[302] = "Phidget/Delta controls (data port on control panel and Phidget)";
		o[303] = "Phidgets/Delta-Steuerung (Datenport auf Bedienfeld und Phidget)";
		o[306] = "Transducer 7 wc (IR series on natural gas)";
		o[307] = "Transducer 7 wc (IR-Reihe auf Erdgas)";
		o[314] = "Confirm in {0}";
		o[315] = "Bestätigen in {0}";
		o[318] = "To do";
		o[319] = "To do";
		o[322] = "Find out more in this manual.";
		o[323] = "Mehr Informationen finden Sie in diesem Leitfaden.";
		o[324] = "PLC with legacy software version (no floating point support)";
		o[325] = "PLC mit einer älteren Softwareversion (keine Unterstützung für Gleitkommazahlen)";
		o[326] = "Customizing readouts";
		o[327] = "Anzeigen anpassen";
		o[330] = "Kirsch+Mausser UG22 PLC";
		o[331] = "Kirsch+Mausser UG22 PLC";
		o[332] = "Demo sensor (replaying a curve from a file)";
		o[333] = "Demosensor (Liest Temperaturdaten aus einer Datei)";
		o[336] = "The first crack prediction needs to be enabled for the flick prediction to work. The flick prediction appears ~2 minutes before first crack.";
		o[337] = "Die Prognose für den First Crack muss aktiviert sein, damit die Flick-Prognose funktioniert. Die Flick-Prognose erscheint ca. 2 Minuten vor dem First Crack.";
		o[350] = "Force start";
		o[351] = "Start erzwingen";
		o[354] = "Connecting to {0} ...";
		o[355] = "Verbindungsaufbau mit {0} ...";
		o[358] = "Phidgets/Shihlin controls (USB port on the back)";
		o[359] = "Phidgets/Shihlin-Steuerung (USB-Port hinten)";
		o[360] = "For the change to take effect you have to log out of your operating system account!";
		o[361] = "Sie müssen sich vom Betriebssystem-Konto abmelden, damit die Änderung wirksam wird!";
		o[362] = "Diedrich Gas and Airflow (Phidgets)";
		o[363] = "Diedrich Gas und Airflow (Phidgets)";
		o[372] = "Temperature";
		o[373] = "Temperatur";
		o[376] = "Discover curves' values with your hand's precision";
		o[377] = "Entdecken Sie die Kurvenwerte mit der Präzision Ihrer Hand";
		o[390] = "Drag and drop items from the left side onto the template to configure your label for printing. Sections with subdivisions (e.g. B.1, B.2, B.3) will automatically fill in empty space should they contain less than the maximum amount of information. Empty sections will be ignored and not use any space on the label.";
		o[391] = "Ziehen Sie Elemente von der linken Seite auf die Vorlage, um Ihr Label für den Druck zu konfigurieren. Abschnitte mit Unterabschnitten (z.\u00a0B. B.1, B.2, B.3) füllen automatisch den leeren Platz aus, wenn sie weniger als die maximale Informationsmenge enthalten. Leere Abschnitte werden ignoriert und nehmen keinen Platz auf dem Label ein.";
		o[398] = "Maximum airflow";
		o[399] = "Luftflussmaximum";
		o[400] = "Drying";
		o[401] = "Trocknung";
		o[406] = "Floating-point (32-bit)";
		o[407] = "Gleitkommazahl (32-bit)";
		o[412] = "Replay on";
		o[413] = "Wiederholen an";
		o[414] = "There is no data available for this view";
		o[415] = "Es existieren keine Daten für diese Ansicht";
		o[416] = "Comments to display";
		o[417] = "Kommentare für Anzeige";
		o[418] = "Open in browser";
		o[419] = "Im Browser öffnen";
		o[422] = "Edit an entry";
		o[423] = "Eintrag bearbeiten";
		o[430] = "Noise smoothing";
		o[431] = "Noise-Glättung";
		o[432] = "Transducer 6 wc (IR-12 with natural gas)";
		o[433] = "Transducer 6 wc (IR-12 mit Erdgas)";
		o[434] = "Roasting time";
		o[435] = "Röstzeit";
		o[436] = "Storage format gas";
		o[437] = "Speicherformat Gas";
		o[452] = "{0}: Duplicate use of channel {1} of {2}!";
		o[453] = "{0}: Anschluss {1} von {2} wird mehrfach verwendet!";
		o[462] = "Between batch protocols of up to 15 minutes can be recorded.";
		o[463] = "Protokolle zwischen Chargen von bis zu 15 Minuten können aufgezeichnet werden.";
		o[464] = "Start roasting (twice to force start)";
		o[465] = "Röstung starten (zweimal, um Start zu erzwingen)";
		o[466] = "Water activity";
		o[467] = "Wasseraktivität";
		o[470] = "Gas pressure";
		o[471] = "Gasdruck";
		o[472] = "Weight";
		o[473] = "Gewicht";
		o[478] = "Show all";
		o[479] = "Alle anzeigen";
		o[480] = "Changes to this setting only take effect after saving.";
		o[481] = "Änderungen dieser Einstellung werden erst nach dem Speichern wirksam.";
		o[482] = "An instance of this program is already running. Please close that first.";
		o[483] = "Es wurde von diesem Programm schon eine Instanz gestartet. Bitte beenden sie diese zuerst.";
		o[486] = "Add first crack comment";
		o[487] = "Anmerkung zum First Crack hinzufügen";
		o[488] = "Exhaust";
		o[489] = "Abluft";
		o[494] = "Decimal with 3 digits (32-bit)";
		o[495] = "Dezimalzahl mit 3 Stellen (32-bit)";
		o[500] = "Presenting the two-columns pre-roast layout";
		o[501] = "Präsentation des zweispaltigen Vorröstungs-Layouts";
		o[502] = "Descriptors";
		o[503] = "Deskriptoren";
		o[504] = "An unsynchronized file is still waiting for upload!";
		o[505] = new String[] {
				"Eine unsynchronisierte Datei wartet noch auf den Upload!",
				"{0} unsynchronisierte Dateien warten noch auf den Upload!"
		};
		o[506] = "Smart predictions";
		o[507] = "Smarte Prognosen";
		o[508] = "Cancel";
		o[509] = "Abbrechen";
		o[522] = "Hostname/IP address";
		o[523] = "Hostname/IP-Adresse";
		o[524] = "Template";
		o[525] = "Vorlage";
		o[526] = "Port";
		o[527] = "Anschluss";
		o[534] = "No profile loaded!";
		o[535] = "Kein Profil geladen!";
		o[536] = "The roasting data has been copied to the system clipboard! Save it to a file to preserve it.";
		o[537] = "Die Röstdaten wurden in die Zwischenablagekopiert! Speichern Sie sie in einer Datei um sie nicht zu verlieren.";
		o[540] = "Stack temp.";
		o[541] = "Schornsteintemp.";
		o[544] = "Phidgets only";
		o[545] = "Nur Phidgets";
		o[560] = "Add comments";
		o[561] = "Kommentare hinzufügen";
		o[562] = "Online help";
		o[563] = "Online-Hilfe";
		o[566] = "A roast is in progress! Do you really want to close the application?";
		o[567] = "Es wird gerade eine Röstung aufgezeichnet. Wollen Sie das Programm wirklich beenden?";
		o[588] = "End of roast";
		o[589] = "Ende Röstung";
		o[594] = "Coffeetool PLC";
		o[595] = "Coffeetool PLC";
		o[600] = "End weight is negative!";
		o[601] = "Endgewicht ist negativ!";
		o[604] = "Keyboard shortcuts";
		o[605] = "Tastenkombinationen";
		o[606] = "Open";
		o[607] = "Offen";
		o[608] = "Lowest temperature";
		o[609] = "Niedrigste Temperatur";
		o[610] = "<b>Note:</b> You can access this window at any time via the “Help” menu";
		o[611] = "<b>Hinweis:</b> Sie können dieses Fenster jederzeit über das Menü „Hilfe“ aufrufen";
		o[614] = "Critical Error";
		o[615] = "Kritischer Fehler!";
		o[616] = "Continue offline";
		o[617] = "Offline weitermachen";
		o[620] = "Generic Siemens S7 over Network";
		o[621] = "Generic Siemens S7 über Netzwerk";
		o[624] = "Min";
		o[625] = "Min";
		o[630] = "Start weight is negative!";
		o[631] = "Startgewicht ist negativ!";
		o[632] = "Big-Endian word order (32-bit)";
		o[633] = "Big-Endian Wortstellung (32-Bit)";
		o[634] = "Please select a machine!";
		o[635] = "Bitte wählen Sie eine Maschine!";
		o[648] = "Submit";
		o[649] = "Absenden";
		o[650] = "Sorry, could not save roasting data. You may not have write access to the data directory. Please check.";
		o[651] = "Uuups, wir konnten die Röstung nicht speichern. Bitte überprüfen Sie, ob Sie Schreibberechtigung auf das Arbeitsverzeichnis haben.";
		o[656] = "New keyboard shortcuts";
		o[657] = "Neue Tastenkombinationen";
		o[658] = "No QR-Code";
		o[659] = "Kein QR-Code";
		o[668] = "Use it to reproduce profiles recorded with slider controls. You can always take charge at any moment by turning the replay off.";
		o[669] = "Verwenden Sie es, um mit Schiebereglern aufgezeichnete Profile wiederzugeben. Sie können jederzeit die Steuerung übernehmen, indem Sie die Wiedergabe ausschalten.";
		o[672] = "Instructions";
		o[673] = "Anweisungen";
		o[676] = "Keyboard\u0004Enter";
		o[677] = "Eingeben";
		o[680] = "Show gas control";
		o[681] = "Gaskontrolle anzeigen";
		o[682] = "Mark with a comment";
		o[683] = "Mit einem Kommentar versehen";
		o[686] = "Stop";
		o[687] = "Stopp";
		o[692] = "Events";
		o[693] = "Events";
		o[710] = "Portrait";
		o[711] = "Hochformat";
		o[714] = "Warning";
		o[715] = "Warnung";
		o[718] = "Keyboard\u0004Alt";
		o[719] = "Alt";
		o[722] = "Error loading file {0}";
		o[723] = "Fehler beim Laden der Datei {0}";
		o[724] = "Fatal error";
		o[725] = "Schwerwiegender Fehler";
		o[728] = "Slot";
		o[729] = "Slot";
		o[734] = "Toper PLC";
		o[735] = "Toper PLC";
		o[736] = "+- (Numpad)";
		o[737] = "+- (Ziffernblock)";
		o[740] = "Missed task";
		o[741] = "Versäumte Aufgabe";
		o[744] = "Expand";
		o[745] = "Aufklappen";
		o[750] = "Airflow";
		o[751] = "Airflow";
		o[752] = "Assigned to";
		o[753] = "Zugeteilt für";
		o[754] = "Green lots";
		o[755] = "Grün-Chargen";
		o[760] = "Switch to system print dialogue";
		o[761] = "Zum Systemdruckfenster wechseln";
		o[762] = "Customize roast labels";
		o[763] = "Röstungslabels anpassen";
		o[776] = "Lower gas limit";
		o[777] = "Gasuntergrenze";
		o[778] = "Profile:";
		o[779] = "Profil:";
		o[792] = "San Franciscan PID";
		o[793] = "San Franciscan PID";
		o[796] = "Error syncing data!";
		o[797] = "Fehler beim Synchronisieren der Daten!";
		o[798] = "End of roast detected! Do you want to stop roasting?";
		o[799] = "Ende der Röstung erkannt. Möchten Sie die Röstung stoppen?";
		o[802] = "Select/deselect a single entry";
		o[803] = "Einen Eintrag auswählen/entfernen";
		o[804] = "Flick possibility avoided";
		o[805] = "Möglicher Flick vermieden";
		o[808] = "All existing";
		o[809] = "Alle bestehenden";
		o[810] = "Roast value 1 / 2";
		o[811] = "Röstwert 1/2";
		o[814] = "Mark as reference";
		o[815] = "Als Referenz kennzeichnen";
		o[818] = "Missed goals";
		o[819] = "Verfehlte Ziele";
		o[820] = "Detach sidebar";
		o[821] = "Seitenleiste entfernen";
		o[822] = "Window closing";
		o[823] = "Fenster schließen";
		o[826] = "Minimum temperature has to be less than maximum temperature!";
		o[827] = "Die minimale Temperatur ist höher als die maximale.";
		o[834] = "Menu sidebars and shortcuts";
		o[835] = "Menü-Seitenleisten und Tastenkombinationen";
		o[842] = "Chart and comments";
		o[843] = "Diagramm und Kommentare";
		o[848] = "View, edit or delete comments during warm-up, pre-roast or throughout the roast.";
		o[849] = "Anmerkungen während des Aufwärmens, vor der Röstung oder während der Röstung ansehen, bearbeiten oder löschen.";
		o[854] = "First crack prediction and gas measurement need to be enabled in order for the flick prediction to work. A flick can be influenced by gas management around the first crack.";
		o[855] = "Die First-Crack-Prognose und Gasmessung müssen aktiviert sein, damit die Flick-Prognose funktioniert. Ein Flick kann über die Gassteuerung rund um den First Crack beeinflusst werden.";
		o[860] = "When you assign a roast as a reference, you will see information like statistics, goals, comments and more.";
		o[861] = "Wenn Sie eine Röstung als Referenz definieren, sehen Sie Angaben wie Statistiken, Ziele, Kommentare und mehr.";
		o[864] = "Note: all data is stored locally on your computer and will be uploaded the next time you log on and are connected to the internet.";
		o[865] = "Hinweis: Alle Daten werden lokal auf Ihrem Computer gespeichert und beim nächsten Anmelden mit einer Internetverbindung hochgeladen.";
		o[866] = "Delete";
		o[867] = "Löschen";
		o[876] = "Tasks";
		o[877] = "Aufgaben";
		o[878] = "Start";
		o[879] = "Start";
		o[886] = "Generic Modbus over serial port";
		o[887] = "Generisches Modbus über die serielle Schnittstelle";
		o[888] = "Sound alarm";
		o[889] = "Alarmton";
		o[890] = "A support ticket (#{0}) has been created. A support representative will send you a personal response.\n"
				+ "We have sent you a ticket confirmation email to {1}. If you want to add comments or an update, simply respond to the confirmation email.";
		o[891] = "Ein Support-Ticket (#{0}) wurde erstellt. Ein Supportteam-Mitarbeiter wird sich bei Ihnen melden.\n"
				+ "Wir haben eine Ticket-Bestätigung an {1} gemailt. Wenn Sie Anmerkungen oder Neuigkeiten haben, antworten Sie einfach auf diese E-Mail.";
		o[892] = "Profiles";
		o[893] = "Profile";
		o[896] = "Roast color";
		o[897] = "Röstfarbe";
		o[902] = "Smart roast completed";
		o[903] = "Intelligente Röstung abgeschlossen";
		o[914] = "Your current application version ({0}) is lower than the minimum required version ({1})!\n"
				+ "Please install an update from {2}!";
		o[915] = "Ihre aktuelle Version der Anwendung ({0}) ist niedriger als die erforderliche Mindestversion ({1})!\n"
				+ "Bitte installieren Sie ein Update von {2}!";
		o[926] = "IMF PLC";
		o[927] = "IMF PLC";
		o[932] = "Slider controls";
		o[933] = "Schieberegler";
		o[934] = "Gas";
		o[935] = "Gas";
		o[936] = "One or more comments are out of the time range and will be removed if you don't adjust their times in the comments window!\n"
				+ "Or do you want to proceed and drop them?";
		o[937] = "Einer oder mehrere Kommentare sind außerhalb der Zeitspanne und werden entfernt, wenn Sie ihre Zeiten nicht im Kommentardialog anpassen!\n"
				+ "Oder wollen Sie sie verwerfen und fortfahren?";
		o[948] = "End";
		o[949] = "Ende";
		o[952] = "Detecting start ...";
		o[953] = "Starterkennung...";
		o[958] = "Reset chart axes";
		o[959] = "Diagrammachsen zurücksetzen";
		o[960] = "The measurement readouts are vital to control the conditions of your roasting machines. Once they are enabled, rearrange them in your RI preferences in the order that suits your needs. We\u2019ll continue working on more customizations.";
		o[961] = "Die Messwertanzeigen sind für die Kontrolle der Betriebsbedingungen Ihrer Röstmaschinen unerlässlich. Sobald sie aktiviert sind, können Sie sie in Ihren RI-Einstellungen in der Reihenfolge anordnen, die Ihren Bedürfnissen entspricht. Wir werden weiterhin an weiteren Anpassungen arbeiten.";
		o[962] = "Duration";
		o[963] = "Dauer";
		o[968] = "End weight";
		o[969] = "Endgewicht";
		o[974] = "Monthly";
		o[975] = "Monatlich";
		o[976] = "Error starting application";
		o[977] = "Fehler beim Starten der Applikation";
		o[984] = "Ambient temp.";
		o[985] = "Umg. Temp.";
		o[992] = "Machine\u0004None";
		o[993] = "Keine";
		o[994] = "Open the Pelviria Helpdesk in the browser";
		o[995] = "Pelviria Helpdesk im Browser öffnen";
		o[996] = "Select the profile and batch size for the upcoming roast, as well as the green inventory lots involved. If the available weight of the green lots is less than the start weight for the batch, RI will inform you without interfering if you wish to go ahead.\n"
				+ "\n"
				+ "Customize the information to be shown about the reference set for the selected profile.";
		o[997] = "Wählen Sie das Profil und die Chargengröße für die bevorstehende Röstung sowie die betroffenen grünen Lagerchargen. Wenn das verfügbare Gewicht der grünen Chargen geringer ist als das Startgewicht für die Charge, informiert RI Sie, ohne einzugreifen, ob Sie fortfahren möchten.\n"
				+ "\n"
				+ "Passen Sie die Informationen an, die über die Referenzeinstellung für das ausgewählte Profil angezeigt werden sollen.";
		o[998] = "Comments";
		o[999] = "Kommentare";
		o[1018] = "Print selected roast label";
		o[1019] = "Ausgewähltes Röstungslabel drucken";
		o[1020] = "Error setting up measurement source: {0}";
		o[1021] = "Fehler beim Einrichten der Messquelle: {0}";
		o[1022] = "Atilla Gold Plus PLC";
		o[1023] = "Atilla Gold Plus PLC";
		o[1030] = "Charge";
		o[1031] = "Start";
		o[1032] = "Reference value";
		o[1033] = "Referenzwert";
		o[1034] = "Smart detection";
		o[1035] = "Smarte Erkennung";
		o[1040] = "your operating system";
		o[1041] = "Ihr Betriebssystem";
		o[1042] = "System";
		o[1043] = "System";
		o[1048] = "Every roast";
		o[1049] = new String[] { "Jede Röstung", "Alle {0} Röstungen" };
		o[1054] = "Configure at least one channel to start roasting!\n"
				+ "Open \"Preferences -> Machine\" and select a probe type, a curve name and enable visibility.";
		o[1055] = "Bitte konfigurieren Sie mindestens einen Anschluss, um zu rösten!\n"
				+ "Öffnen Sie \"Einstellungen -> Maschine\" und selektieren Sie einen Sensortyp, einen Kurvennamen und setzen Sie den Anschluss als sichtbar.";
		o[1058] = "Restart tour";
		o[1059] = "Tour erneut starten";
		o[1060] = "Roast";
		o[1061] = "Röstung";
		o[1064] = "Changes to this setting only take effect after restarting the application.";
		o[1065] = "Änderungen dieser Einstellung werden erst nach einem Neustart der Applikation wirksam.";
		o[1068] = "Daily";
		o[1069] = "Täglich";
		o[1078] = "Number of roasts";
		o[1079] = "Anzahl der Röstungen";
		o[1090] = "If you need to reduce the RoR curve noise, you can use this setting to apply a smoothing filter. But first we recommend checking the link below for troubleshooting related issues, like isolating the probes.";
		o[1091] = "Wenn Sie das Rauschen in der RoR-Kurve reduzieren möchten, können Sie mit dieser Einstellung einen Glättungsfilter anwenden. Wir empfehlen allerdings, zuerst einen Blick auf den untenstehenden Link zu werfen, wo Probleme wie Sensorenisolation thematisiert werden.";
		o[1092] = "Temperature drop required to trigger these events. To detect the start the threshold has to be reached within 30 seconds, for the end within 5 seconds.";
		o[1093] = "Die automatische Start und Enderkennung wird durch einen Temperaturabfall ausgelöst. Für Starterkennung ist dies ein Temperaturabfall auf max. 30 Sekunden, für die das Ende maximal 5.";
		o[1096] = "Marks Color change, First crack and Second crack based on your roasting profile\u2019s bean temperature.";
		o[1097] = "Markiert Farbänderung, First Crack und Second Crack basierend auf der Bohnentemperatur Ihres Röstprofils.";
		o[1102] = "Description";
		o[1103] = "Beschreibung";
		o[1108] = "BellaTW PIDs";
		o[1109] = "BellaTW PIDs";
		o[1110] = "Error setting up measurement source";
		o[1111] = "Fehler beim Einrichten der Messquelle";
		o[1116] = "Slave Id inlet temp.";
		o[1117] = "Slave-ID Einlasstemp.";
		o[1118] = "Final score";
		o[1119] = "Gesamtpunktezahl";
		o[1122] = "Reference information";
		o[1123] = "Referenzinformationen";
		o[1128] = "Time expression";
		o[1129] = "Zeit";
		o[1132] = "Display “Between batch” curves and timer during pre- and post-roast";
		o[1133] = "Kurven und Timer „zwischen Chargen“ vor und nach Röstung anzeigen";
		o[1136] = "About Rate of Rise (RoR)";
		o[1137] = "Über die Rate of Rise (RoR)";
		o[1138] = "Print preview";
		o[1139] = "Druckvorschau";
		o[1140] = "Click anywhere on the chart to add a comment";
		o[1141] = "Klicken Sie auf eine beliebige Stelle im Graphen, um einen Kommentar hinzuzufügen";
		o[1146] = "Finish roasting";
		o[1147] = "Röstung beenden";
		o[1150] = "Replay off";
		o[1151] = "Wiederholen aus";
		o[1160] = "Storage format temperatures";
		o[1161] = "Speicherformat Temperaturen";
		o[1162] = "Roast notes";
		o[1163] = "Röst-Notizen";
		o[1164] = "Export log files";
		o[1165] = "Logfiles exportieren";
		o[1166] = "Parity";
		o[1167] = "Parität";
		o[1170] = "Profile notes";
		o[1171] = "Notizen zum Profil";
		o[1178] = "Latest production cupping";
		o[1179] = "Letzte Produktionsverkostung";
		o[1184] = "Text";
		o[1185] = "Text";
		o[1186] = "Resistance temperature detectors (Pt100/Pt1000 RTDs)";
		o[1187] = "Widerstandstemperaturfühler (Pt100/Pt1000 RTDs)";
		o[1188] = "Base font size";
		o[1189] = "Basis-Schriftgröße";
		o[1190] = "Color change";
		o[1191] = "Farbwechsel";
		o[1198] = "Ideal for business card size";
		o[1199] = "Ideal für Visitenkarten";
		o[1202] = "Today's production";
		o[1203] = "Heutige Produktion";
		o[1206] = "Restart between batch protocol";
		o[1207] = "Neustart zwischen Chargenprotokoll";
		o[1212] = "Printer";
		o[1213] = "Drucker";
		o[1216] = "Green grading";
		o[1217] = "Bewertung Grünkaffee";
		o[1220] = "Fahrenheit";
		o[1221] = "Fahrenheit";
		o[1224] = "The support ticket could not be created!\n"
				+ "Please try again or contact us directly\n"
				+ "by sending an email to support@pelviria.com.";
		o[1225] = "Das Support-Ticket konnte nicht erstellt werden!\n"
				+ "Bitte versuchen Sie es erneut oder kontaktieren Sie uns direkt,\n"
				+ "indem Sie eine E-Mail an support@vendor.example schicken.";
		o[1226] = "Text comments";
		o[1227] = "Textkommentare";
		o[1230] = "Defines the size for the labels. The size of the sections’ content is defined in proportion to the base font size.";
		o[1231] = "Legt die Größe für die Labels fest. Die Größe des Inhalts der Abschnitte wird im Verhältnis zur Basisschriftgröße festgelegt.";
		o[1232] = "Add gas comment";
		o[1233] = "Anmerkung zum Gas hinzufügen";
		o[1238] = "Reset temperatures";
		o[1239] = "Temperaturen zurücksetzen";
		o[1240] = "Weekly";
		o[1241] = "Wöchentlich";
		o[1242] = "Previously, when replaying a reference via the slider controls, all changes replayed were based on temperature. This resulted in slider control increases not being made at the ideal time. We looked in depth at these cases and improved the feature, basing gas control increases on time and, as before, control decreases on temperature.";
		o[1243] = "Wenn Sie bisher eine Referenz über die Schieberegler wiedergegeben haben, basierten alle wiedergegebenen Änderungen auf der Temperatur. Dies führte dazu, dass die Erhöhung der Schieberegler nicht zum idealen Zeitpunkt erfolgte. Wir haben uns diese Fälle eingehend angesehen und die Funktion verbessert, indem wir die Erhöhung der Gasregler auf die Zeit und die Verringerung der Regler wie bisher auf die Temperatur gestützt haben.";
		o[1250] = "Double-click";
		o[1251] = "Doppelklick";
		o[1256] = "After the first roast the between batch protocol will be shown here.";
		o[1257] = "Das Protokoll zwischen Chargen wird nach der ersten Röstung hier angezeigt.";
		o[1260] = "Return temp.";
		o[1261] = "Rücklauftemp.";
		o[1262] = "Green coffee";
		o[1263] = "Grüninventar";
		o[1264] = "Yang-Chia PIDs";
		o[1265] = "Yang-Chia PIDs";
		o[1266] = "Phidgets/Delta controls (USB port on the back)";
		o[1267] = "Phidgets/Delta-Steuerung (USB-Port hinten)";
		o[1278] = "Roast volume";
		o[1279] = "Röstvolumen";
		o[1282] = "None";
		o[1283] = "Kein";
		o[1284] = "Reset between batch timer";
		o[1285] = "Timer zwischen Chargen zurücksetzen";
		o[1286] = "Hint: Credentials are the same as for the Pelviria web platform.";
		o[1287] = "Hinweis: Benutzerdaten sind die gleichen wie für die Copster Web-Plattform.";
		o[1292] = "Comment at:";
		o[1293] = "Kommentar um:";
		o[1298] = "Hide past reference curve comments";
		o[1299] = "Anmerkungen zu vergangenen Referenzkurven ausblenden";
		o[1300] = "Read the article “Isolating probes”.";
		o[1301] = "Artikel „Sensorenisolation“ lesen.";
		o[1310] = "Total";
		o[1311] = "Summe";
		o[1312] = "Dismiss";
		o[1313] = "Ablehnen";
		o[1322] = "_Exit";
		o[1323] = "_Beenden";
		o[1324] = "Adjust the split layout to your needs:\n"
				+ "\n"
				+ "• With Between Batch Protocol (BBP) enabled on the left side, you can control your machine's conditions while you prepare the next batch on the right.\n"
				+ "• Without BBP, prepare the next batch on the left and observe the profile reference information on the right.";
		o[1325] = "Passen Sie das geteilte Layout an Ihre Bedürfnisse an:\n"
				+ "\n"
				+ "• Wenn das Protokoll zwischen Chargen (BBP) auf der linken Seite aktiviert ist, können Sie die Maschinenbedingungen kontrollieren, während Sie auf der rechten Seite die nächste Charge vorbereiten.\n"
				+ "• Ohne BBP bereiten Sie die nächste Charge auf der linken Seite vor und beobachten die Profilreferenzinformationen auf der rechten Seite.";
		o[1330] = "Diedrich PLC";
		o[1331] = "Diedrich PLC";
		o[1336] = "Smart features";
		o[1337] = "Smarte Funktionen";
		o[1340] = "_Links";
		o[1341] = "_Links";
		o[1346] = "Stop bits";
		o[1347] = "Stoppbits";
		o[1350] = "X-axis";
		o[1351] = "X-Achse";
		o[1352] = "Green lot(s)";
		o[1353] = "Grünkaffeecharge(n)";
		o[1374] = "Results";
		o[1375] = "Resultate";
		o[1376] = "Preferences > Chart axes";
		o[1377] = "Einstellungen > Diagrammachsen";
		o[1380] = "Roast value";
		o[1381] = "Röstwert";
		o[1382] = "Login failed";
		o[1383] = "Login fehlgeschlagen";
		o[1408] = "System setup";
		o[1409] = "Systemstandard";
		o[1416] = "Stop roasting (twice to confirm)";
		o[1417] = "Röstung stoppen (ein zweites Mal zum Bestätigen)";
		o[1418] = "Your account has been put on hold!";
		o[1419] = "Ihr Konto wurde wurde in Wartestellung gebracht!";
		o[1430] = "Register exhaust temp.";
		o[1431] = "Register Ablufttemp.";
		o[1434] = "With {0} this version will be disabled!";
		o[1435] = "Mit {0} wird diese Version deaktiviert!";
		o[1440] = "Login cancelled by the user";
		o[1441] = "Anmeldung durch den Benutzer abgebrochen";
		o[1448] = "Every {0} roasted";
		o[1449] = "Alle {0} Röstungen";
		o[1452] = "Mill City (all versions - Phidgets and PIDs/PLC)";
		o[1453] = "Mill City (alle Versionen – Phidgets und PID/PLC)";
		o[1456] = "Pre-blends: More flexibility on profile ratios";
		o[1457] = "Vorröstungen: Mehr Flexibilität bei den Profilverhältnissen";
		o[1460] = "Remember: the minimum and maximum values of the RoR will be affected by the “Time expression” setting found under “Rate of Rise (RoR)”.";
		o[1461] = "Hinweis: Die Minimal- und Maximalwerte der RoR werden von der Einstellung „Zeitausdruck“ beeinflusst, die Sie unter „Rate of Rise (RoR)“ finden.";
		o[1464] = "One of the essential parts of Roasting Intelligence:\n"
				+ "\n"
				+ "• Control your roast progress with the Start, Abort, Stop and Upload command buttons.\n"
				+ "• Turn any enabled Smart assistant On or Off.\n"
				+ "• Observe your roast KPIs like duration, development, between batch timer, and more.";
		o[1465] = "Einer der wesentlichen Bestandteile von Roasting Intelligence:\n"
				+ "\n"
				+ "• Kontrollieren Sie den Fortschritt Ihrer Röstung mit den Befehlstasten Start, Abbrechen, Anhalten und Hochladen.\n"
				+ "• Schalten Sie einen beliebigen aktivierten intelligenten Assistenten ein oder aus.\n"
				+ "• Beobachten Sie Ihre Röstungs-KPIs wie Dauer, Entwicklung, Timer zwischen den Chargen und mehr.";
		o[1466] = "Synchronize local data with the Pelviria web platform";
		o[1467] = "Lokale Daten mit der Pelviria Web-Plattform synchronisieren";
		o[1472] = "Next roast";
		o[1473] = "Nächste Röstung";
		o[1476] = "Won't do";
		o[1477] = "Auslassen";
		o[1480] = "Sensitive";
		o[1481] = "Sensibel";
		o[1488] = "We keep building smart tools to support you while roasting! How does the tracking assistant work? First, it analyzes a profile\u2019s reference for up to 2 minutes and then makes the necessary gas and airflow changes to track the reference as close as possible.\n"
				+ "\n"
				+ "Important: The tool doesn\u2019t automate roasting and a roasters oversight is always required.";
		o[1489] = "Wir entwickeln ständig intelligente Tools, die Sie beim Rösten unterstützen! Wie funktioniert der Tracking-Assistent? Zunächst analysiert er die Referenz eines Profils bis zu 2 Minuten lang und nimmt dann die notwendigen Gas- und Airflow-Änderungen vor, um der Referenz so nahe wie möglich zu kommen.\n"
				+ "\n"
				+ "Wichtig: Das Tool automatisiert die Röstung nicht und die Kontrolle eines Rösters ist immer erforderlich.";
		o[1490] = "Date";
		o[1491] = "Datum";
		o[1494] = "Useful to see the gas curve as comments, without overcrowding the roast chart.";
		o[1495] = "Nützlich, um die Gaskurve als Anmerkungen zu sehen, ohne die Röstungstabelle zu überladen.";
		o[1496] = "Santoker";
		o[1497] = "Santoker";
		o[1504] = "Stop roasting (twice with stop confirmation enabled)";
		o[1505] = "Röstung anhalten (zweimal mit aktivierter Stopp-Bestätigung)";
		o[1512] = "Selected";
		o[1513] = "Ausgewählt";
		o[1518] = "Curve";
		o[1519] = "Kurve";
		o[1520] = "Time";
		o[1521] = "Zeit";
		o[1530] = "Probat PLC";
		o[1531] = "Probat PLC";
		o[1532] = "Landscape";
		o[1533] = "Querformat";
		o[1534] = "Error starting replay for {0}";
		o[1535] = "Fehler beim Start der Wiederholung für {0}";
		o[1536] = "Controls";
		o[1537] = "Kontrollen";
		o[1538] = "Close dialogs and popup windows";
		o[1539] = "Dialoge und Popup-Fenster schließen";
		o[1542] = "Drum pressure control";
		o[1543] = "Kontrolle Trommeldruck";
		o[1544] = "Coffed Auto PLC";
		o[1545] = "Coffed Auto PLC";
		o[1550] = "Besca Auto PLC";
		o[1551] = "Besca Auto PLC";
		o[1552] = "Logout";
		o[1553] = "Abmelden";
		o[1558] = "{0}: Version {1} (< {2}) not supported!";
		o[1559] = "{0}: Version {1} (< {2}) wird nicht unterstützt!";
		o[1564] = "Save";
		o[1565] = "Speichern";
		o[1570] = "Reset profile slider controls settings at end of roast cycle after {0} seconds";
		o[1571] = "Profilregler am Ende jedes Röstzyklus nach {0} Sekunden zurücksetzen";
		o[1574] = "What's new?";
		o[1575] = "Was ist neu?";
		o[1576] = "Pelviria Roasting Intelligence";
		o[1577] = "Pelviria Roasting Intelligence";
		o[1580] = "Are you sure you want to continue?\n"
				+ "\n"
				+ "The timer will start again from 00:00 and the between batch data recorded so far will be lost.";
		o[1581] = "Sind Sie sicher?\n"
				+ "\n"
				+ "Der Timer startet um 00:00 wieder und die bisherigen Daten zwischen Chargen gehen verloren.";
		o[1584] = "Reset chart axes to the preferences defaults";
		o[1585] = "Diagrammachsen auf die Standardeinstellungen zurücksetzen";
		o[1588] = "Roast value 1";
		o[1589] = "Röstwert 1";
		o[1590] = "Roast value 2";
		o[1591] = "Röstwert 2";
		o[1600] = "Error packing files";
		o[1601] = "Fehler beim zippen der Dateien";
		o[1602] = "_Account";
		o[1603] = "_Benutzerkonto";
		o[1604] = "Option for placement of QR code\u0004Bottom";
		o[1605] = "Unten";
		o[1606] = "End temperature";
		o[1607] = "Endtemperatur";
		o[1610] = "See more keyboard shortcuts";
		o[1611] = "Mehr Tastenkombinationen anzeigen";
		o[1612] = "Between batch timer";
		o[1613] = "Timer zwischen Chargen";
		o[1614] = "By logging out personal data like user credentials and selected machine will be cleared! Do you want to proceed?";
		o[1615] = "Beim Abmelden werden persönliche Daten wie Zugangsdaten und ausgewählte Maschine gelöscht! Möchten Sie fortfahren?";
		o[1622] = "No profile";
		o[1623] = "Kein Profil";
		o[1626] = "Offset";
		o[1627] = "Delta";
		o[1632] = "Pre-fill";
		o[1633] = "Befüllen";
		o[1638] = "Reset timer";
		o[1639] = "Timer zurücksetzen";
		o[1640] = "Flick prediction";
		o[1641] = "Flick-Prognose";
		o[1642] = "Support";
		o[1643] = "Support";
		o[1648] = "Start of roast";
		o[1649] = "Beginn Röstung";
		o[1652] = "Username";
		o[1653] = "Benutzername";
		o[1658] = "Upper gas limit";
		o[1659] = "Gasobergrenze";
		o[1662] = "Overdue by";
		o[1663] = "Überfällig seit";
		o[1664] = "Select source ...";
		o[1665] = "Quelle auswählen ...";
		o[1670] = "Development";
		o[1671] = "Entwicklung";
		o[1672] = "Detailed (up to 12 slots)";
		o[1673] = "Ausführlich (bis 12\u00a0Slots)";
		o[1676] = "Transducer 11 wc (IR series on LP gas)";
		o[1677] = "Transducer 11 wc (IR-Reihe auf Propangas)";
		o[1678] = "Last synced: {0}";
		o[1679] = "Zuletzt synchronisiert: {0}";
		o[1680] = "Unknown host!";
		o[1681] = "Host nicht bekannt!";
		o[1684] = "Increase gas control by 1%";
		o[1685] = "Gaskontrolle um 1 % erhöhen";
		o[1686] = "Wrong username and/or password!";
		o[1687] = "Falscher Benutzername und/oder Password!";
		o[1690] = "Range";
		o[1691] = "Bereich";
		o[1692] = "Kapok PIDs";
		o[1693] = "Kapok PIDs";
		o[1696] = "Rate of Rise (RoR)";
		o[1697] = "Rate of Rise (RoR)";
		o[1712] = "Keyboard\u0004Esc";
		o[1713] = "Esc";
		o[1716] = "Auto-mark development events (only based on bean temperature available)";
		o[1717] = "Entwicklungsereignisse automatisch markieren (verfügbar nur temperaturbasiert)";
		o[1724] = "Please contact us if you have problems to obtain an up-to-date version of the Roasting Intelligence software.";
		o[1725] = "Bitte kontaktieren Sie uns, falls Sie Probleme haben, eine aktuelle Version der Roasting Intelligence-Software zu erhalten.";
		o[1728] = "Discard or save changes to close the batch!";
		o[1729] = "Änderungen verwerfen oder speichern, um die Charge zu erledigen.";
		o[1730] = "Cmd+1";
		o[1731] = "Cmd+1";
		o[1732] = "Cmd+2";
		o[1733] = "Cmd+2";
		o[1734] = "Cmd+3";
		o[1735] = "Cmd+3";
		o[1738] = "Option for placement of QR code\u0004Top";
		o[1739] = "Oben";
		o[1742] = "Deviation";
		o[1743] = "Abweichung";
		o[1746] = "Machine";
		o[1747] = "Maschine";
		o[1752] = "Encoding";
		o[1753] = "Enkodierung";
		o[1754] = "Web service URL";
		o[1755] = "Webservice-URL";
		o[1758] = "First crack";
		o[1759] = "First Crack";
		o[1760] = "Close";
		o[1761] = "Schließen";
		o[1762] = "Lower drum speed limit";
		o[1763] = "Unterer Grenzwert Trommelgeschwindigkeit";
		o[1764] = "ZIP files (.zip)";
		o[1765] = "ZIP Dateien (.zip)";
		o[1766] = "Temperature-based auto-start and end of roast";
		o[1767] = "Autostart und Ende einer Röstung je nach Temperatur";
		o[1772] = "Do you really want to close the application?";
		o[1773] = "Wollen Sie das Programm wirklich beenden?";
		o[1774] = "Mark on reference's time";
		o[1775] = "Markierung der Referenzzeit";
		o[1784] = "Select machine";
		o[1785] = "Maschine auswählen";
		o[1788] = "IP-CC PLC";
		o[1789] = "IP-CC PLC";
		o[1790] = "Reset axes";
		o[1791] = "Achsen zurücksetzen";
		o[1794] = "Baud rate";
		o[1795] = "Baudrate";
		o[1796] = "Type";
		o[1797] = "Typ";
		o[1810] = "System default";
		o[1811] = "Systemstandard";
		o[1812] = "Register gas";
		o[1813] = "Register Gas";
		o[1816] = "Modbus function";
		o[1817] = "Modbusfunktion";
		o[1818] = "Hide all";
		o[1819] = "Alle ausblenden";
		o[1822] = "The machine configuration file could not be read.\n"
				+ "Please select your machine to re-load the preferences.";
		o[1823] = "Die Maschinenkonfigurationsdatei konnte nicht gelesen werden.\n"
				+ "Bitte wählen Sie Ihre Maschine aus, um die Einstellungen erneut zu laden.";
		o[1834] = "Green inventory";
		o[1835] = "Grüninventar";
		o[1842] = "Ctrl+1";
		o[1843] = "Ctrl+1";
		o[1844] = "Ctrl+2";
		o[1845] = "Ctrl+2";
		o[1846] = "Ctrl+3";
		o[1847] = "Ctrl+3";
		o[1848] = "You have to select a lot for every component!";
		o[1849] = "Sie müssen für jede Komponente eine Charge auswählen!";
		o[1850] = "For more information about setting a reference, visit our manual:";
		o[1851] = "Weitere Informationen über Referenzen finden Sie in unserem Leitfaden:";
		o[1860] = "Interface";
		o[1861] = "Benutzeroberfläche";
		o[1862] = "Mark as Won't do";
		o[1863] = "Als Auslassen markieren";
		o[1864] = "Charts";
		o[1865] = "Diagramme";
		o[1868] = "Keyboard\u0004Ctrl";
		o[1869] = "Strg";
		o[1870] = "n/a";
		o[1871] = "n. a.";
		o[1872] = "Keyboard\u0004Meta";
		o[1873] = "Meta";
		o[1874] = "Airflow control";
		o[1875] = "Airflow-Steuerung";
		o[1882] = "_Preferences";
		o[1883] = "_Einstellungen";
		o[1884] = "All";
		o[1885] = "Alle";
		o[1888] = "Option for placement of QR code\u0004None";
		o[1889] = "Keiner";
		o[1892] = "The prediction starts at least 2 minutes into the roast and predicts curves for the upcoming 2 minutes.";
		o[1893] = "Die Prognose beginnt mindestens 2 Minuten nach Beginn der Röstung und sagt die Kurven für die nächsten 2 Minuten voraus.";
		o[1898] = "Second crack";
		o[1899] = "Second Crack";
		o[1904] = "Stop roasting requires a second click for confirmation";
		o[1905] = "Das Stoppen der Röstung erfordert einen zweiten Klick zur Bestätigung";
		o[1908] = "Collapse";
		o[1909] = "Zusammenklappen";
		o[1910] = "Interface Tour";
		o[1911] = "Benutzeroberflächen-Tour";
		o[1914] = "Tooltips that provide information about the usage and behaviour of certain tools.";
		o[1915] = "Tooltips, die Informationen über die Verwendung und das Verhalten bestimmter Tools liefern.";
		o[1922] = "We have made changes to RI keyboard shortcuts to ensure they are easier to discover, memorize and don't conflict with those of other programs, actions within RI, or potential new shortcuts added in the future.\n"
				+ "\n"
				+ "If you are used to old shortcuts, we suggest reviewing the new list, which can be found under \"Help -> Keyboard shortcuts\".";
		o[1923] = "Wir haben Änderungen an den RI-Tastenkombinationen vorgenommen, um sicherzustellen, dass sie leichter zu finden und zu merken sind und nicht mit denen anderer Programme, Aktionen in RI oder potenziellen neuen, in der Zukunft hinzugefügten Tastenkombinationen in Konflikt geraten.\n"
				+ "\n"
				+ "Wenn Sie die alten Tastenkombinationen gewohnt sind, empfehlen wir Ihnen, sich die neue Liste anzusehen, die Sie unter „Hilfe -> Tastenkombinationen“ finden.";
		o[1932] = "Profile without reference";
		o[1933] = "Profil ohne Referenz";
		o[1934] = "The preferences file could not be read.\n"
				+ "The default preferences have been restored.";
		o[1935] = "Die Voreinstellungsdatei konnte nicht gelesen werden.\n"
				+ "Die Standardeinstellungen wurden wiederhergestellt.";
		o[1940] = "Print";
		o[1941] = "Drucken";
		o[1954] = "Error updating task:";
		o[1955] = "Fehler beim Aktualisieren der Aufgabe:";
		o[1956] = "Drum temp.";
		o[1957] = "Trommeltemp.";
		o[1958] = "Never";
		o[1959] = "Nie";
		o[1960] = "First crack prediction";
		o[1961] = "First-Crack-Prognose";
		o[1962] = "Between batch protocol";
		o[1963] = "Protokoll zwischen Chargen";
		o[1964] = "Restart required";
		o[1965] = "Neustart erforderlich";
		o[1966] = "Analysis";
		o[1967] = "Analyse";
		o[1968] = "Abort";
		o[1969] = "Abbrechen";
		o[1972] = "Start roasting";
		o[1973] = "Röstung starten";
		o[1974] = "Default (Current user)";
		o[1975] = "Standard (aktueller Benutzer)";
		o[1980] = "_Synchronize";
		o[1981] = "_Synchronisieren";
		o[1984] = "Overdue task";
		o[1985] = "Überfällige Aufgabe";
		o[1990] = "Attach sidebar";
		o[1991] = "Seitenleiste anfügen";
		o[1994] = "Do you want to abort this roast and discard all recorded data?";
		o[1995] = "Möchten Sie diese Röstung abbrechen und die aufgezeichneten Daten verlieren?";
		o[1996] = "Database";
		o[1997] = "Datenbank";
		o[1998] = "Toggle assistant on/off";
		o[1999] = "Assistent ein-/ausschalten";
		o[2000] = "Serial port";
		o[2001] = "Serielle Schnittstelle";
		o[2004] = "Keyboard\u0004Space";
		o[2005] = "Leertaste";
		o[2006] = "Finalize and upload the current roast";
		o[2007] = "Aktuelle Röstung abschließen und hochladen";
		o[2010] = "Other goals";
		o[2011] = "Andere Ziele";
		o[2014] = "+{0} day";
		o[2015] = new String[] { "+{0} Tag", "+{0} Tagen" };
		o[2018] = "Error marking reference:";
		o[2019] = "Fehler bei Referenzmarkierung:";
		o[2020] = "Register bean temp.";
		o[2021] = "Register Bohnentemp.";
		o[2036] = "_Logout";
		o[2037] = "_Abmelden";
		o[2040] = "Moisture";
		o[2041] = "Feuchtigkeit";
		o[2042] = "To start your roast, please select a lot for every component";
		o[2043] = "Um mit Ihrer Röstung zu beginnen, wählen Sie bitte eine Charge für jede Komponente";
		o[2050] = "Remember credentials";
		o[2051] = "Benutzerlogin merken";
		o[2054] = "_Help";
		o[2055] = "_Hilfe";
		o[2072] = "Afterburner 2";
		o[2073] = "Nachbrenner 2";
		o[2076] = "Start time";
		o[2077] = "Startzeit";
		o[2080] = "Negative values allowed! All times are recalculated in relation to this value.";
		o[2081] = "Negative Werte sind erlaubt! Alle Zeiten werden relativ dazu umgerechnet.";
		o[2082] = "A known feature is now more robust: Replay Sliders";
		o[2083] = "Eine bekannte Funktion ist jetzt robuster: Wiedergabe-Schieberegler";
		o[2084] = "Before starting to roast you have to select a machine in the preferences!";
		o[2085] = "Bevor Sie zu Rösten beginnen können, müssen Sie in den Einstellungen eine Maschine auswählen!";
		o[2088] = "End time";
		o[2089] = "Endzeit";
		o[2100] = "This roast did not miss any goals.";
		o[2101] = "Diese Röstung hat keine Ziele verfehlt.";
		o[2106] = "Comment";
		o[2107] = "Kommentar";
		o[2112] = "Synchronization pending";
		o[2113] = "Laufende Synchronisation";
		o[2114] = "Upper fan speed limit";
		o[2115] = "Oberer Grenzwert Ventilatorgeschwindigkeit";
		o[2116] = "Detect end when temperature drops by";
		o[2117] = "Enderkennung bei Temperaturabfall um";
		o[2122] = "General";
		o[2123] = "Allgemein";
		o[2132] = "Update";
		o[2133] = "Aktualisieren";
		o[2134] = "Rate of Rise";
		o[2135] = "Rate of Rise";
		o[2142] = "Enable replay feature";
		o[2143] = "Wiederholen-Funktion aktivieren";
		o[2148] = "Select color";
		o[2149] = "Farbe auswählen";
		o[2154] = "Integer (16-bit)";
		o[2155] = "Ganzzahl (16-bit)";
		o[2156] = "Error loading preferences";
		o[2157] = "Fehler beim Laden der Voreinstellungen";
		o[2162] = "Source connected";
		o[2163] = new String[] { "Quelle verbunden", "Quellen verbunden" };
		o[2170] = "Minimum rise rate has to be less than maximum rise rate!";
		o[2171] = "Die minimale RoR is höher als die maximale!";
		o[2174] = "Voltage divider (All models since 2018)";
		o[2175] = "Spannungsteiler (Alle Modelle seit 2018)";
		o[2180] = "Maximum gas";
		o[2181] = "Gasmaximum";
		o[2190] = "Dev. time ratio";
		o[2191] = "Entw. Zeit-Anteil";
		o[2200] = "Garanti PIDs";
		o[2201] = "Garanti PIDs";
		o[2202] = "Enabled measurement curves and the between batch timer will be displayed when a roast is finished and before a new roast starts.";
		o[2203] = "Aktivierte Maßkurven und der Timer zwischen Chargen werden nach Ende einer Röstung und vor Beginn der nächsten angezeigt.";
		o[2206] = "Comments to show and to be added (by reference and current roast)";
		o[2207] = "Anmerkungen zum Anzeigen und Hinzufügen (nach Referenz und aktueller Röstung)";
		o[2210] = "Half-yearly";
		o[2211] = "Halbjährlich";
		o[2212] = "Some curves range past the end time of the roast and will be cropped!\n"
				+ "Do you want to proceed and trim the curves?";
		o[2213] = "Einige Kurven reichen über die Endzeit hinaus und werden abgeschnitten!\n"
				+ "Wollen Sie fortfahren und die Kurven abschneiden?";
		o[2216] = "Flick possibility detected";
		o[2217] = "Möglicher Flick gefunden";
		o[2226] = "60 seconds before first crack and end of the profile";
		o[2227] = "60 Sekunden vor First Crack und Profilende";
		o[2232] = "Unknown host: {0}";
		o[2233] = "Unbekannter Host: {0}";
		o[2250] = "Giesen PLC";
		o[2251] = "Giesen PLC";
		o[2254] = "In progress";
		o[2255] = "In Bearbeitung";
		o[2258] = "At the bottom";
		o[2259] = "Unten";
		o[2260] = "Error connecting to {0}!";
		o[2261] = "Verbindung zu {0} fehlgeschlagen!";
		o[2262] = "Syncing data ...";
		o[2263] = "Daten synchronisieren...";
		o[2266] = "Productivity and help hints";
		o[2267] = "Produktivitäts- und Hilfehinweise";
		o[2272] = "Between batch protocols help you roast more consistently. You can also evaluate them afterwards with the Roast Compare report.";
		o[2273] = "Mit den Protokollen zwischen Chargen können Sie mit mehr Beständigkeit rösten. Mit dem Röstvergleichsbericht können Sie die Röstungen anschließend evaluieren.";
		o[2274] = "Weight (Start / End / Loss)";
		o[2275] = "Gewicht (Start / Ende / Einbrand)";
		o[2278] = "Fan speed";
		o[2279] = "Ventilatorgeschwindigkeit";
		o[2282] = "Reverse landscape";
		o[2283] = "Umgekehrtes Querformat";
		o[2292] = "Height";
		o[2293] = "Höhe";
		o[2298] = "Lilla PLC";
		o[2299] = "Lilla PLC";
		o[2300] = "Events and comments";
		o[2301] = "Ereignisse und Kommentare";
		o[2302] = "+{0} roast";
		o[2303] = new String[] { "+{0} Röstung", "+{0} Röstungen" };
		o[2304] = "Roasts";
		o[2305] = "Röstungen";
		o[2306] = "Notification {0,number,#0} of {1,number,#0}";
		o[2307] = "Benachrichtigung {0,number,#0} von {1,number,#0}";
		o[2316] = "The following errors occurred on application startup:";
		o[2317] = "Beim Start der Anwendung sind die folgenden Fehler aufgetreten:";
		o[2326] = "Nordic Coffee PIDs";
		o[2327] = "Nordic Coffee PIDs";
		o[2336] = "Shutting down ...";
		o[2337] = "Applikation wird heruntergefahren...";
		o[2342] = "Integer (32-bit)";
		o[2343] = "Ganzzahl (32-bit)";
		o[2344] = "Your log files will be automatically attached to provide additional technical information related directly to your feedback.";
		o[2345] = "Ihre Protokolldateien werden automatisch angehängt, um die zu Ihrem Feedback gehörenden technischen Informationen zu liefern.";
		o[2346] = "Bending RI to your needs: Detachable Sidebars";
		o[2347] = "Passen Sie RI an Ihre Bedürfnisse an: Lösbare Seitenleisten";
		o[2348] = "Burner temp.";
		o[2349] = "Brennertemp.";
		o[2352] = "Hints";
		o[2353] = "Tipps";
		o[2356] = "Decrease gas control by 1%";
		o[2357] = "Gaskontrolle um 1 % verringern";
		o[2366] = "Closed";
		o[2367] = "Geschlossen";
		o[2368] = "Density";
		o[2369] = "Dichte";
		o[2370] = "Increase/decrease slider values";
		o[2371] = "Schiebereglerwerte erhöhen/verringern";
		o[2380] = "Setting a reference curve";
		o[2381] = "Referenzkurve einstellen";
		o[2382] = "Ideal for A5 paper size";
		o[2383] = "Ideal für A5-Papierformat";
		o[2386] = "Submit a support ticket";
		o[2387] = "Ein Support-Ticket absenden";
		o[2388] = "Add second crack comment";
		o[2389] = "Anmerkung zum Second Crack hinzufügen";
		o[2392] = "Typhoon PLC";
		o[2393] = "Typhoon PLC";
		o[2398] = "Colortrack Real-time Laser";
		o[2399] = "Colortrack Real-time Laser";
		o[2404] = "Temperature unit";
		o[2405] = "Temperatureinheit";
		o[2408] = "Open keyboard shortcuts";
		o[2409] = "Tastenkombinationen öffnen";
		o[2410] = "Value";
		o[2411] = "Wert";
		o[2412] = "Some of the changes will only be applied after a restart of the Roasting intelligence application. The application is closed now.";
		o[2413] = "Einige Änderungen werden erst nach einem Neustart der Applikation aktiv. Die Applikation wurde darum geschlossen.";
		o[2424] = "Channel";
		o[2425] = "Anschluss";
		o[2428] = "To add a comment simply click on the chart. The comment will appear at the exact time where you clicked. You can of course change the time if you want!";
		o[2429] = "Um einen Kommentar hinzuzufügen, klicken Sie einfach auf den Graphen. Der Kommentar erscheint zu genau der Zeit, zu der Sie geklickt haben. Natürlich können Sie die Zeit ändern, wenn Sie möchten!";
		o[2432] = "Anyone";
		o[2433] = "Alle";
		o[2436] = "Your production is up to date";
		o[2437] = "Ihre Produktion ist auf dem neuesten Stand";
		o[2438] = "The maximum delay to reset the gas setting is 10 minutes (600 seconds)!";
		o[2439] = "Die maximale Zeit, nach der die Gaseinstellungen zurückgesetzt werden können, beträgt 10 Minuten (600 Sekunden)!";
		o[2440] = "Bean temperature and RoR prediction curves";
		o[2441] = "Bohnentemperatur und RoR-Prognosekurven";
		o[2442] = "Pressure";
		o[2443] = "Druck";
		o[2444] = "Customize comments";
		o[2445] = "Kommentare anpassen";
		o[2448] = "Development time";
		o[2449] = "Entwicklungszeit";
		o[2454] = "Demo control (fake control doing nothing)";
		o[2455] = "Demo-Steuerung (Steuerung ohne echte Aktionen)";
		o[2460] = "Temperature sensor (Ungrounded K/J/E/T-type thermocouples)";
		o[2461] = "Temperatur sensor (Nicht verschweisstes K/J/E/T Typ Thermocouple)";
		o[2462] = "To start your roast, please select a profile";
		o[2463] = "Um Ihre Röstung zu starten, wählen Sie bitte ein Profil aus";
		o[2470] = "Loading machine preferences ...";
		o[2471] = "Maschineneinstellungen werden geladen...";
		o[2474] = "Proaster PIDs (Autonics TK4S)";
		o[2475] = "Proaster PIDs (Autonics TK4S)";
		o[2476] = "Orientation";
		o[2477] = "Ausrichtung";
		o[2478] = "Subject";
		o[2479] = "Betreff";
		o[2480] = "Error loading native library!";
		o[2481] = "Fehler beim Laden der nativen Bibliothek!";
		o[2486] = "Profile";
		o[2487] = "Profil";
		o[2488] = "A new powerful AI tool: the Tracking Assistant";
		o[2489] = "Ein neues leistungsstarkes KI-Tool: der Tracking-Assistent";
		o[2490] = "Drying, Maillard, Development time";
		o[2491] = "Trocknung, Maillard, Entwicklungszeit";
		o[2492] = "Minimum airflow";
		o[2493] = "Luftflussminimum";
		o[2496] = "Increase/decrease gas control (always)";
		o[2497] = "Zunahme/Abnahme Gas-Steuerung (immer)";
		o[2510] = "Drum speed";
		o[2511] = "Trommelgeschwindigkeit";
		o[2516] = "There is no data available for this roast at the moment.";
		o[2517] = "Es gibt derzeit keine Daten für diese Röstung.";
		o[2522] = "Select multiple adjacent entries";
		o[2523] = "Mehrere aufeinanderfolgende Einträge auswählen";
		o[2528] = "Your current application version ({0}) is lower than the recommended version ({1})!\n"
				+ "Please install an update from {2}!";
		o[2529] = "Ihre aktuelle Version der Anwendung ({0}) ist niedriger als die empfohlene Version ({1})!\n"
				+ "Bitte installieren Sie ein Update von {2}!";
		o[2530] = "No printer found!";
		o[2531] = "Kein Drucker gefunden!";
		o[2532] = "Current roast";
		o[2533] = "Aktuelle Röstung";
		o[2542] = "Execute the following command on the terminal:\n"
				+ "{0}";
		o[2543] = "Führen Sie den folgenden Befehl im Terminal aus:\n"
				+ "{0}";
		o[2544] = "Due";
		o[2545] = "Fällig";
		o[2548] = "Use the Replay button to replicate a roast by following the profile’s slider control changes. This feature resets the slider controls to the starting setting of a profile at the end of the roast cycle after the selected delay.";
		o[2549] = "Verwenden Sie den Knopf „Wiederholen“, um eine Röstung nach Änderung der Profileinstellungen zu reproduzieren. Dies setzt die Regler nach Ende des Röstzyklus nach einer ausgewählten Zeit auf den Ausgangswert des Profils zurück.";
		o[2554] = "Reset to default";
		o[2555] = "Auf Standard zurücksetzen";
		o[2558] = "Decimal with 2 digits (16-bit)";
		o[2559] = "Dezimalzahl mit 2 Stellen (16-bit)";
		o[2568] = "Between batch time";
		o[2569] = "Zeit zwischen Chargen";
		o[2578] = "We’ve revamped RI’s keyboard shortcuts! Our goal? To base them on universal shortcuts, make them easier to remember & conflict-free, and make space for other shortcuts coming soon.\n"
				+ "\n"
				+ "The featured image is an example of some key actions on an English keyboard. We recommend checking the new shortcuts before you start roasting.";
		o[2579] = "Wir haben die Tastenkombinationen von RI überarbeitet! Unser Ziel? Diese auf universelle Tastenkombinationen zu stützen, so dass sie leichter zu merken und ohne Probleme zu verwenden sind, und Platz für weitere Tastenkombinationen zu schaffen, die bald verfügbar sein werden.\n"
				+ "\n"
				+ "Die Abbildung zeigt ein Beispiel für einige Tastenkombinationen auf einer englischen Tastatur. Wir empfehlen Ihnen, die neuen Tastenkombinationen zu testen, bevor Sie mit dem Rösten beginnen.";
		o[2582] = "This is an outdated beta version and is no longer supported!\n"
				+ "\n"
				+ "Remove the software and install the current version from the following URL:";
		o[2583] = "Sie verwenden eine nicht mehr unterstüzte BETA-Version!\n"
				+ "\n"
				+ "Bitte installieren Sie einen neue Version von hier:";
		o[2588] = "Gas control";
		o[2589] = "Gas-Kontrolle";
		o[2612] = "Reset productivity hints";
		o[2613] = "Produktivitätstipps zurücksetzen";
		o[2622] = "Export the log files to share with the Pelviria support team";
		o[2623] = "Protokolldateien exportieren, um sie mit dem Pelviria-Supportteam zu teilen";
		o[2632] = "Weight loss";
		o[2633] = "Einbrand";
		o[2634] = "Forgot your password?";
		o[2635] = "Haben Sie Ihr Passwort vergessen?";
		o[2636] = "Fabrica Roasters PIDs";
		o[2637] = "Fabrica Roasters PIDs";
		o[2638] = "Additional roast timers and phases";
		o[2639] = "Zusätzliche Röstungstimer und -phasen";
		o[2640] = "No writable source found to control!";
		o[2641] = "Keine schreibbare Quelle zum Kontrollieren gefunden!";
		o[2656] = "Edit roast";
		o[2657] = "Röstung bearbeiten";
		o[2658] = "A flick can be influenced by gas management around the first crack event.";
		o[2659] = "Ein Flick kann durch Gassteuerung rund um den First Crack beeinflusst werden.";
		o[2660] = "Increase/decrease gas control (during roasting)";
		o[2661] = "Zunahme/Abnahme Gas-Steuerung (während Röstung)";
		o[2666] = "Modulation";
		o[2667] = "Modulation";
		o[2670] = "Storage format";
		o[2671] = "Speicherformat";
		o[2674] = "Vortecs Pro PIDs";
		o[2675] = "Vortecs Pro PIDs";
		o[2676] = "Flick";
		o[2677] = "Flick";
		o[2678] = "Other temp.";
		o[2679] = "Andere Temp.";
		o[2684] = "Minimum gas";
		o[2685] = "Gasminimum";
		o[2694] = "Start weight";
		o[2695] = "Startgewicht";
		o[2700] = "Cmd+Click";
		o[2701] = "Cmd+Klick";
		o[2702] = "Roast technician";
		o[2703] = "Rösttechniker";
		o[2704] = "Chart";
		o[2705] = "Graph";
		o[2708] = "What's New?";
		o[2709] = "Was ist neu?";
		o[2720] = "Afterburner";
		o[2721] = "Nachbrenner";
		o[2726] = "Click the dots (...) for more options";
		o[2727] = "Klicken Sie auf die Punkte (...), um weitere Optionen zu erhalten";
		o[2728] = "Inlet temp.";
		o[2729] = "Einlasstemp.";
		o[2730] = "Marked as reference on {0}";
		o[2731] = "Als Referenz festgelegt für {0}";
		o[2732] = "You don’t have a roast assigned as the reference for the selected profile.";
		o[2733] = "Sie haben keine Röstung als Referenz für das ausgewählte Profil definiert.";
		o[2734] = "Ctrl+Click";
		o[2735] = "Ctrl+Klick";
		o[2742] = "Minimum drum speed";
		o[2743] = "Minimale Trommelgeschwindigkeit";
		o[2746] = "Decimal with 2 digits (32-bit)";
		o[2747] = "Dezimalzahl mit 2 Stellen (32-bit)";
		o[2752] = "Language";
		o[2753] = "Sprache";
		o[2762] = "Appears ~3 minutes before first crack.";
		o[2763] = "Erscheint ca. 3 Minuten vor dem First Crack.";
		o[2764] = "Preferences";
		o[2765] = "Einstellungen";
		o[2766] = "Bühler PLC";
		o[2767] = "Bühler PLC";
		o[2776] = "Confirm end of roast";
		o[2777] = "Röstungsende bestätigen";
		o[2778] = "Team members";
		o[2779] = "Teammitglieder";
		o[2784] = "Show roast info";
		o[2785] = "Informationen zur Röstung anzeigen";
		o[2786] = "Slave Id exhaust temp.";
		o[2787] = "Slave Id  Ablufttemp.";
		o[2788] = "Goals";
		o[2789] = "Ziele";
		o[2794] = "Click anywhere on the chart to add a comment.";
		o[2795] = "Klicken Sie auf eine beliebige Stelle im Graphen, um einen Kommentar hinzuzufügen.";
		o[2796] = "Increase your efficiency by learning new shortcuts:";
		o[2797] = "Steigern Sie Ihre Effizienz, indem Sie neue Tastenkombinationen lernen:";
		o[2808] = "{0} selected";
		o[2809] = "{0} ausgewählt";
		o[2810] = "Version outdated";
		o[2811] = "Version veraltet";
		o[2814] = "Setting up the next roast (and its reference)";
		o[2815] = "Einrichten der nächsten Röstung (und ihrer Referenz)";
		o[2818] = "Start weight is larger than the machine's capacity!";
		o[2819] = "Das Startgewicht ist größer als die Kapazität der Maschine!";
		o[2820] = "Y-axis";
		o[2821] = "Y-Achse";
		o[2834] = "Units";
		o[2835] = "Einheiten";
		o[2836] = "No sources connected";
		o[2837] = "Keine Quellen verbunden";
		o[2842] = "No comments to display";
		o[2843] = "Keine Kommentare zum Anzeigen";
		o[2852] = "Lower fan speed limit";
		o[2853] = "Unterer Grenzwert Ventilatorgeschwindigkeit";
		o[2854] = "Carmomaq PLC (over Network)";
		o[2855] = "Carmomaq PLC (über Netzwerk)";
		o[2856] = "Sidebar";
		o[2857] = "Seitenleiste";
		o[2858] = "Reference roast:";
		o[2859] = "Referenzröstung:";
		o[2860] = "Except Turning point, First/Second crack, Color change. The option cleans the chart as the roast progresses.";
		o[2861] = "Außer Wendepunkt, First/Second Crack, Farbwechsel. Die Option bereinigt das Diagramm mit fortschreitender Röstung.";
		o[2862] = "Synchronize";
		o[2863] = "Synchronisieren";
		o[2864] = "Show gas curve as comments when there are no more than {0}";
		o[2865] = "Gaskurve als Kommentare anzeigen, wenn es nicht mehr als {0} sind";
		o[2870] = "Abort roasting and discard the current roast";
		o[2871] = "Röstung abbrechen und die aktuelle Röstung verwerfen";
		o[2874] = "At the top";
		o[2875] = "Oben";
		o[2876] = "Zoom in/out roast chart";
		o[2877] = "Röstungsdiagramm vergrößern/verkleinern";
		o[2886] = "Shift+Up/Down";
		o[2887] = "Shift+↑/↓";
		o[2888] = "Bean";
		o[2889] = "Bohne";
		o[2906] = "Roast playerbar";
		o[2907] = "Röstung-Abspielleiste";
		o[2908] = "Env. temp.";
		o[2909] = "Umgb.temp.";
		o[2912] = "Width";
		o[2913] = "Breite";
		o[2918] = "Do you edit your roasted batches while the next batch is in its drying phase? Is your screen rather small and in need of decluttering? Or do you work with two screens and want to keep some sidebars visible at all times?\n"
				+ "\n"
				+ "RI has you covered with another stop towards customization! Detach and reattach sidebars at any time.";
		o[2919] = "Bearbeiten Sie Ihre gerösteten Chargen, während die nächste Charge in der Trocknungsphase ist? Ist Ihr Bildschirm eher klein und muss aufgeräumt werden? Oder arbeiten Sie mit zwei Bildschirmen und möchten, dass einige Seitenleisten immer sichtbar bleiben?\n"
				+ "\n"
				+ "RI bietet Ihnen eine weitere Möglichkeit zur individuellen Anpassung! Sie können die Seitenleisten jederzeit entfernen und wieder anfügen.";
		o[2928] = "Mark now";
		o[2929] = "Jetzt markieren";
		o[2932] = "Download and install the temperature sensor driver for {0}:\n"
				+ "{1}";
		o[2933] = "Laden Sie den Treiber für {0} herunter und installieren sie ihn:\n"
				+ "{1}";
		o[2934] = "Mark on reference's temp.";
		o[2935] = "Markierung der Referenztemp.";
		o[2936] = "Production";
		o[2937] = "Produktion";
		o[2942] = "Add airflow comment";
		o[2943] = "Anmerkung zum Airflow hinzufügen";
		o[2944] = "Roasting";
		o[2945] = "Röstung";
		o[2946] = "Error updating roast:";
		o[2947] = "Fehler beim Aktualisieren der Röstung:";
		o[2952] = "Reference comments";
		o[2953] = "Referenzanmerkungen";
		o[2962] = "Upper drum speed limit";
		o[2963] = "Oberer Grenzwert Trommelgeschwindigkeit";
		o[2966] = "Working days";
		o[2967] = "Arbeitstage";
		o[2968] = "Error";
		o[2969] = "Fehler";
		o[2974] = "Loring PLC";
		o[2975] = "Loring PLC";
		o[2976] = "Auto";
		o[2977] = "Auto";
		o[2978] = "Bending RI to your needs: Reorder measurements";
		o[2979] = "Passen Sie RI an Ihre Bedürfnisse an: Messwerte nachbestellen";
		o[2980] = "Maximum drum speed";
		o[2981] = "Maximale Trommelgeschwindigkeit";
		o[2982] = "One-off task";
		o[2983] = "Einmalige Aufgabe";
		o[2984] = "Generic Modbus over Network (UDP)";
		o[2985] = "Generisches Modbus über Netzwerk (UDP)";
		o[2986] = "Lot not available";
		o[2987] = "Charge nicht verfügbar";
		o[2988] = "Version";
		o[2989] = "Version";
		o[3004] = "Rate of Rise (RoR) settings";
		o[3005] = "Einstellungen Rate of Rise (RoR)";
		o[3006] = "Preview";
		o[3007] = "Vorschau";
		o[3008] = "Drum speed control";
		o[3009] = "Einstellung Trommelgeschwindigkeit";
		o[3014] = "Please select a machine first!";
		o[3015] = "Bitte wählen Sie zuerst eine Maschine!";
		o[3020] = "Drum speed unit";
		o[3021] = "Einheit Trommelgeschwindigkeit";
		o[3024] = "For RoR experts, a “raw” setting to work with very sensitive RoR curves.";
		o[3025] = "Eine „rohe“ Einstellung für RoR-Experten für die Arbeit mit hochsensiblen RoR-Kurven.";
		o[3032] = "End weight is greater than start weight!";
		o[3033] = "Das Endgewicht ist größer als das Startgewicht!";
		o[3046] = "Parameters";
		o[3047] = "Parameter";
		o[3050] = "Replay";
		o[3051] = "Wiederholen";
		o[3054] = "Find help on how to install the driver here: {0}";
		o[3055] = "Hilfe zur Treiberinstallation finden Sie hier: {0}";
		o[3068] = "We suggest using the recommended (standard) RoR curve setting. If you are experiencing too much interference/noise, check the link below for troubleshooting related issues, like isolating the probes. Otherwise, the “Noise smoothing” RoR setting can be used.";
		o[3069] = "Wir empfehlen die Verwendung der Standard-Einstellung für die RoR-Kurve („empfohlen“). Wenn es zu viele Interferenzen/ein zu starkes Rauschen gibt, dann werfen Sie einen Blick auf den untenstehenden Link, wo Probleme wie Sensorenisolation thematisiert werden. Ansonsten kann die Einstellung „Noise-Glättung“ verwendet werden.";
		o[3074] = "Please note, all of your data is intact and will be instantly accessible once this issue is resolved. We value our relationship with you tremendously and apologize in advance for any interruption to your business activities.";
		o[3075] = "Bitte beachten Sie, dass alle Ihre Daten vollständig und sofort verfügbar sind, sobald das Problem behoben ist. Wir schätzen unsere Beziehung zu Ihnen sehr und entschuldigen uns im Voraus für die Unterbrechung Ihrer Geschäftsaktivitäten.";
		o[3076] = "Say goodbye to the old RI4 “Measurement values” window, where your curve values were displayed every 30 seconds.\n"
				+ "\n"
				+ "In RI5, the power is in your hands: get axis values of your chart by simply using mouse coordinates for insights on potential trajectories, while also discovering current curves values and deviations from those of your reference curve.";
		o[3077] = "Verabschieden Sie sich von dem alten RI4-Fenster \"Messwerte\", in dem Ihre Kurvenwerte alle 30 Sekunden angezeigt wurden.\n"
				+ "\n"
				+ "In RI5 liegt alles in Ihrer Hand: Sie können die Achsenwerte Ihres Diagramms ganz einfach mit der Maus abrufen und so Einblicke in potenzielle Kurvenverläufe gewinnen, während Sie gleichzeitig die aktuellen Kurvenwerte und Abweichungen von denen Ihrer Referenzkurve erkennen.";
		o[3078] = "Temp.";
		o[3079] = "Temp.";
		o[3080] = "While diligent workflows may require one to have all pre-blend profiles defined in C-SAR, with specific ratios set for each of the green inventory components, they also require some degree of flexibility.\n"
				+ "\n"
				+ "In RI5, when using pre-blend profiles, the “Next roast” values will be pre-filled but users will be able to adjust them if necessary.";
		o[3081] = "Sorgfältige Arbeitsabläufe erfordern zwar, dass alle Vormischungsprofile in C-SAR definiert werden, wobei für jede der grünen Bestandskomponenten bestimmte Verhältnisse festgelegt werden, aber sie erfordern auch ein gewisses Maß an Flexibilität.\n"
				+ "\n"
				+ "In RI5 werden bei der Verwendung von Vormischungsprofilen die Werte für „Nächste Röstung“ vorausgefüllt, aber die Benutzer können sie bei Bedarf anpassen.";
		table = o;
	}

	static public final String[] get_msgid_plural_table() {
		return msgid_plural_table.clone();
	}

	// Open-addressing table of key/value pairs, probed with double hashing
	public Object lookup(String key) {
		int i= (key.hashCode()& 0x7FFFFFFF) % 1541<<1,j;
		Object value= table[i];
		if ( value == null )
			return null;
		if ( key.equals(value) )
			return table[i+1];
		j= ((key.hashCode()& 0x7FFFFFFF) % 1539+1)<<1;
		for(;;){
			i+= j;
			if ( i >= 3082 ) i-= 3082;
			value= table[i];
			if ( value == null )
				return null;
			if ( key.equals(value) )
				return table[i+1];
		}
	}

	@Override
	public Object handleGetObject (String key) throws MissingResourceException {
		Object value= lookup(key);
		return value instanceof String[]?((String[])value)[0]:value;
	}

	@Override
	public Enumeration getKeys (){
		return new Enumeration(){
			private int idx= 0;
			{
				while ( idx < 3082 && table[idx] == null )
					idx+= 2;
			}
			@Override
			public boolean hasMoreElements (){	return idx < 3082;}
			@Override
			public Object nextElement (){
				Object value= table[idx];
				do idx+= 2; while ( idx < 3082 && table[idx] == null );
				return value;
			}};
	}

	public static long pluralEval(long n) {
		return (n != 1) ? 1 : 0;
	}

	public ResourceBundle getParent (){ return parent;}
}
