import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages_ja extends java.util.ResourceBundle {
	private static final java.lang.Object[] table;
	static {
		java.lang.Object[] o = new java.lang.Object[3082];
		o[0] = "";
		o[1] = "Project-Id-Version: roasting-intelligence\n"+
		       "Report-Msgid-Bugs-To: \n"+
		       "PO-Revision-Date: 2024-07-02 11:13\n"+
		       "Last-Translator: \n"+
		       "Language-Team: Japanese\n"+
		       "Language: ja_JP\n"+
		       "MIME-Version: 1.0\n"+
		       "Content-Type: text/plain; charset=UTF-8\n"+
		       "Content-Transfer-Encoding: 8bit\n"+
		       "Plural-Forms: nplurals=1; plural=0;\n"+
		       "X-Crowdin-Project: roasting-intelligence\n"+
		       "X-Crowdin-Project-ID: 000000\n"+
		       "X-Crowdin-Language: ja\n"+
		       "X-Crowdin-File: /develop/po/roastingintelligence.pot\n"+
		       "X-Crowdin-File-ID: 452\n";
		o[4] = "Green lots (ID-Tag / Name)";
		o[5] = "生豆ロット（ID-タグ/名前）";
		o[6] = "Roasted";
		o[7] = "ロースト済み";
		o[12] = "Attention";
		o[13] = "注意";
		o[22] = "You can read our manual to learn more about the Rate of Rise:";
		o[23] = "温度上昇率に関する詳細をマニュアルから学べます:";
		o[24] = "For more information about the flick, follow the manual’s link in Preferences > Smart Predictions.";
		o[25] = "フリックの詳細については、マニュアルのリンクから環境設定→スマート予測で表示されます。";
		o[30] = "Keyboard shortcuts: more efficient and memorable";
		o[31] = "キーボードショートカット：より効率的により覚えやすく";
		o[32] = "Chart lines";
		o[33] = "グラフ線";
		o[36] = "Configuration";
		o[37] = "コンフィグレーション";
		o[38] = "Generic Modbus over Network (TCP)";
		o[39] = "ジェネリックModbusネットワークによる(TCP)";
		o[40] =
		        "Your pre-roast screen is now more efficient: whether you roast using “Between Batch Protocols” or not, you can now visualize key information on sizable areas on each side of the screen.\n"+
		        "\n"+
		        "Also, you no longer need to choose between key information and your reference curve chart: open it on a separate dialog, enlarge and analyze it in close detail.";
		o[41] = "焙煎前の画面がさらに効率的になりました。「バッチ間プロトコル」を使って焙煎するかどうかに関わらず、画面のそれぞれの側のかなり大きな領域に重要な情報を視覚化できます。\n"+
		                "\n"+
		                "また、もう重要な情報か基準カーブグラフかを選ぶ必要がありません。別のダイアログで開いて拡大し、詳しく分析できます。";
		o[42] = "Error loading Phidget driver!";
		o[43] = "Phidget ドライバーの読み込みエラー！";
		o[44] = "Register burner temp.";
		o[45] = "バーナー温度を登録\n。";
		o[46] =
		        "Directly from RI, open your Preferences and reorder your machine measurements via drag and drop.\n"+
		        "\n"+
		        "This step towards customization is required for another improvement coming out soon: organizing your measurements hierarchically and in one or two columns. You’ll decide, based on your needs.";
		o[47] = "RIから直接、環境設定を開き、ドラッグアンドドロップで焙煎機の測定を並び替えます。\n"+
		                "\n"+
		                "まもなく発表される別の改善には、カスタマイズに向けたこのステップが必要です。測定を階層的に1列または2列で整理します。必要に基づいて決めるのはあなたです。";
		o[50] = "Curve analyzer";
		o[51] = "カーブアナライザー";
		o[52] = "Reference roast";
		o[53] = "参考ロースト";
		o[68] = "Remaining";
		o[69] = "残り";
		o[72] = "Abort roasting";
		o[73] = "焙煎を中止する";
		o[76] = "Turning point";
		o[77] = "ターニング ポイント";
		o[82] = "Yearly";
		o[83] = "毎年";
		o[94] = "Information";
		o[95] = "情報";
		o[102] = "Maillard";
		o[103] = "メイラード反応";
		o[104] = "Decimal with 1 digit (16-bit)";
		o[105] = "小数点以下 1 桁 (16 ビット)";
		o[110] =
		        "The time expression doesn’t affect the RoR calculation but only shows your preferred measurement unit for temperature increments. E.g. 10 °C per 5 s or 20°C per 10 s. Default value: 60 s.";
		o[111] = "時間表示はRoRの計算には影響しませんが、温度増分のお好みの測定ユニットのみを表します。 例、 5秒毎に10°Cまたは10秒毎に20°C。 デフォルト値：60秒。";
		o[114] =
		        "On the upper section of the main menu (below the Pelviria logo) you’ll find the RI sidebars: key elements to help you handle your production, task prompts, comments created while roasting a batch, and more. You can detach and minimize them as needed.\n"+
		        "\n"+
		        "On the lower section, you’ll find quick access to preferences or to perform a sync at any time.";
		o[115] = "メインメニューの上部（Cropsterのロゴの下）には、RIサイドバーがあります。RIサイドバーは製造、タスクプロンプト、バッチを焙煎する際などに作成したコメントの処理に役立つ重要な要素です。必要に応じて取り外したり最小化できます。\n"+
		                 "\n"+
		                 "下部には環境設定に素早くアクセスしたりいつでも同期を実行できるクイックアクセスがあります。";
		o[118] = "Detect start when temperature drops by";
		o[119] = "温度の低下時、開始を検出する";
		o[126] = "Hover on comments below to edit or delete.";
		o[127] = "マウスカーソルを下のコメントに重ねると編集または削除ができます。";
		o[128] = "Slave Id bean temp.";
		o[129] = "スレーブ Id 豆温度";
		o[138] = "ID-Tag";
		o[139] = "ID-タグ";
		o[140] = "Reference curve";
		o[141] = "参考カーブ";
		o[144] = "User is not in any groups!";
		o[145] = "ユーザーはどのグループにも属していません！";
		o[148] = "Max";
		o[149] = "最大";
		o[150] = "Data bits";
		o[151] = "データビット";
		o[152] = "Password";
		o[153] = "パスワード";
		o[166] = "Reference chart";
		o[167] = "基準グラフ";
		o[170] = "Recommended";
		o[171] = "お勧め";
		o[176] = "Save roast";
		o[177] = "ローストを保存";
		o[178] = "Error updating roast!";
		o[179] = "ローストを更新中のエラー!";
		o[180] = "Bean temp.";
		o[181] = "豆温度。";
		o[184] = "Smart replay";
		o[185] = "スマートリプレイ";
		o[186] = "Edit";
		o[187] = "編集する";
		o[188] = "Additional comments";
		o[189] = "追加コメント";
		o[190] = "Statistics";
		o[191] = "統計";
		o[194] = "Mark as done";
		o[195] = "完了済みとしてマークする";
		o[196] = "Open the application preferences";
		o[197] = "アプリケーションの環境設定を開く";
		o[204] = "Username and password required!";
		o[205] = "ユーザ名とパスワードが必要です！";
		o[218] = "MCR Series (data port on control panel)";
		o[219] = "MCRシリーズ（コントロールパネルのデータポート）";
		o[220] = "Text comment";
		o[221] = "テキストコメント";
		o[222] = "Celsius";
		o[223] = "摂氏 °C";
		o[224] = "Prediction:";
		o[225] = "予測：";
		o[228] = "Toggle assistant";
		o[229] = "切り替えアシスタント";
		o[240] = "Got it! Don't show again on the next initialization";
		o[241] = "わかりました！次の初期化では表示しないでください";
		o[244] = "The installed Phidgets driver ({0}) is older than the minimum recommended version ({1})!";
		o[245] = "インストールされているPhidgetsドライバー（{0}）が最低限度推奨バージョン（{1}）よりも古いバージョンです！";
		o[248] = "Goals:";
		o[249] = "ゴール:";
		o[252] = "Login";
		o[253] = "ログイン";
		o[260] = "Discard";
		o[261] = "破棄";
		o[262] = "Error saving preferences";
		o[263] = "設定の保存中エラー";
		o[264] =
		        "Are you experiencing any issues? Submit a ticket to our team. We’ll answer as soon as possible.";
		o[265] = "問題を抱えていますか？弊社のチームまでチケットを送ってください。できるだけ速やかに回答いたします。";
		o[266] = "Drum pressure";
		o[267] = "釜の圧力";
		o[270] = "Card (up to 5 slots)";
		o[271] = "カード（5スロットまで）";
		o[274] =
		        "We have recently attempted to contact your business regarding your Pelviria account multiple times, but have yet to receive a reply. Please contact {0} for assistance in quickly regaining access to your account. If you are reading this message outside US business hours (7:00 am-5:00 pm PST) or EU business hours (8:00 am-6:00 pm CET) please copy {1} in your email to our accounting department.";
		o[275] =
		        "お客様のCropsterアカウントに関し、お客様の会社に複数ご連絡をいたしましたが、お客様からのご返答をいただいておりません。アカウントへのアクセスを迅速に取り戻すには、{0}にお問い合わせください。このメッセージを米国の営業時間（午前7時00分 〜 午後5時00分　太平洋標準時）外、または欧州連合の営業時間（午前8時 〜 午後6時00分　中央ヨーロッパ時間）外、に読まれている場合は、{1}をコピーし当社の経理部門までEメールにてお問い合わせください。";
		o[276] = "Add color change comment";
		o[277] = "色の変化についてのコメントを追加";
		o[286] = "Probat WebSocket (P III Series)";
		o[287] = "Probat WebSocket (P III シリーズ)";
		o[288] = "Done";
		o[289] = "完了しました";
		o[290] = "QR-Code";
		o[291] = "QRコード";
		o[292] = "Decimal with 1 digit (32-bit)";
		o[293] = "小数点以下 1 桁 (32 ビット)";
		o[294] = "Syncing ...";
		o[295] = "同期中…";
		o[296] = "Two-columns pre-roast screen layout";
		o[297] = "2列の焙煎前画面レイアウト";
		o[302] = "Phidget/Delta controls (data port on control panel and Phidget)";
		o[303] = "Phidget / Deltaコントロール（コントロールパネルとPhidgetのデータポート）";
		o[306] = "Transducer 7 wc (IR series on natural gas)";
		o[307] = "変換器7 wc (天然ガスIR シリーズ)";
		o[314] = "Confirm in {0}";
		o[315] = "{0} を決定する";
		o[318] = "To do";
		o[319] = "する";
		o[322] = "Find out more in this manual.";
		o[323] = "このマニュアルでさらに詳しく見つける。";
		o[324] = "PLC with legacy software version (no floating point support)";
		o[325] = "レガシーソフトウェアバージョンのPLC（浮動小数点サポートなし）";
		o[326] = "Customizing readouts";
		o[327] = "読み取りのカスタマイズ";
		o[330] = "Kirsch+Mausser UG22 PLC";
		o[331] = "Kirsch+Mausser UG22 PLC";
		o[332] = "Demo sensor (replaying a curve from a file)";
		o[333] = "デモセンサー (ファイルからカーブをリプレイします）";
		o[336] =
		        "The first crack prediction needs to be enabled for the flick prediction to work. The flick prediction appears ~2 minutes before first crack.";
		o[337] = "１ハゼ予測が機能するには、１ハゼ予測を有効にする必要があります。フリック予測は１ハゼの2分前までに表示されます。";
		o[350] = "Force start";
		o[351] = "強制開始する";
		o[354] = "Connecting to {0} ...";
		o[355] = "{0}に接続しています…";
		o[358] = "Phidgets/Shihlin controls (USB port on the back)";
		o[359] = "Phidgets / Shihlinコントロール（背面のUSBポート）";
		o[360] = "For the change to take effect you have to log out of your operating system account!";
		o[361] = "変更を有効にするは、オペレーティングシステムアカウントからログアウトする必要があります!";
		o[362] = "Diedrich Gas and Airflow (Phidgets)";
		o[363] = "Diedrich Gas and Airflow (Phidgets)";
		o[372] = "Temperature";
		o[373] = "温度";
		o[376] = "Discover curves' values with your hand's precision";
		o[377] = "手の精度でカーブの値を見つける";
		o[390] =
		        "Drag and drop items from the left side onto the template to configure your label for printing. Sections with subdivisions (e.g. B.1, B.2, B.3) will automatically fill in empty space should they contain less than the maximum amount of information. Empty sections will be ignored and not use any space on the label.";
		o[391] = "左側の項目をテンプレートにドラッグ&ドロップして、印刷用のラベルを作成してください。下位区分のあるセクション（例えば、B.1、B.2、B.3）には自動的に空白のスペースが埋め込まれますが、そこに含める情報は最大情報量より少なくないといけません。空白のセクションは無視され、ラベル上のスペースを使用しません。";
		o[398] = "Maximum airflow";
		o[399] = "最大エアフロー";
		o[400] = "Drying";
		o[401] = "乾燥中";
		o[406] = "Floating-point (32-bit)";
		o[407] = "浮動小数点 (32-ビット)";
		o[412] = "Replay on";
		o[413] = "リプレイ・オン";
		o[414] = "There is no data available for this view";
		o[415] = "このビューへの利用可能なデータがありません";
		o[416] = "Comments to display";
		o[417] = "表示するコメント";
		o[418] = "Open in browser";
		o[419] = "ブラウザで開く";
		o[422] = "Edit an entry";
		o[423] = "項目を編集";
		o[430] = "Noise smoothing";
		o[431] = "ノイズ スムージング";
		o[432] = "Transducer 6 wc (IR-12 with natural gas)";
		o[433] = "変換器6 wc（天然ガス入りIR-12）";
		o[434] = "Roasting time";
		o[435] = "焙煎時間";
		o[436] = "Storage format gas";
		o[437] = "ストレージフォーマットガス表示形式";
		o[452] = "{0}: Duplicate use of channel {1} of {2}!";
		o[453] = "{0}：{2}のチャンネル{1}を重複する！";
		o[462] = "Between batch protocols of up to 15 minutes can be recorded.";
		o[463] = "バッチ プロトコール間で最大15分の記録が可能です。";
		o[464] = "Start roasting (twice to force start)";
		o[465] = "焙煎を開始（強制的に開始するには2回）";
		o[466] = "Water activity";
		o[467] = "水の活動";
		o[470] = "Gas pressure";
		o[471] = "ガス圧力";
		o[472] = "Weight";
		o[473] = "重量";
		o[478] = "Show all";
		o[479] = "すべてを表示";
		o[480] = "Changes to this setting only take effect after saving.";
		o[481] = "この設定への変更は保存後のみ有効になります。";
		o[482] = "An instance of this program is already running. Please close that first.";
		o[483] = "このプログラムのインスタンスは既に実行中です。 最初にそれを閉じてください。";
		o[486] = "Add first crack comment";
		o[487] = "１ハゼについてのコメントを追加";
		o[488] = "Exhaust";
		o[489] = "排気";
		o[494] = "Decimal with 3 digits (32-bit)";
		o[495] = "小数点以下 3 桁 (32 ビット)";
		o[500] = "Presenting the two-columns pre-roast layout";
		o[501] = "2列の焙煎前レイアウトの表示";
		o[502] = "Descriptors";
		o[503] = "ディスクリプター";
		o[504] = "An unsynchronized file is still waiting for upload!";
		o[505] = new String[]{"{0}の同期されていないファイルがアップロード待機中です！"};
		o[506] = "Smart predictions";
		o[507] = "スマート予測";
		o[508] = "Cancel";
		o[509] = "取り消す";
		o[522] = "Hostname/IP address";
		o[523] = "ホスト名/ IPアドレス";
		o[524] = "Template";
		o[525] = "テンプレート";
		o[526] = "Port";
		o[527] = "ポート";
		o[534] = "No profile loaded!";
		o[535] = "プロファイルがロードされていません！";
		o[536] =
		        "The roasting data has been copied to the system clipboard! Save it to a file to preserve it.";
		o[537] = "ローストデータがシステムのクリップボードにコピーされました！ データを保管するには、ファイルに保存してください。";
		o[540] = "Stack temp.";
		o[541] = "煙突の温度。";
		o[544] = "Phidgets only";
		o[545] = "Phidgets限定";
		o[560] = "Add comments";
		o[561] = "コメントを追加";
		o[562] = "Online help";
		o[563] = "オンラインヘルプ";
		o[566] = "A roast is in progress! Do you really want to close the application?";
		o[567] = "焙煎中です ！本当に、アプリケーションを終了しますか。";
		o[588] = "End of roast";
		o[589] = "焙煎の終了";
		o[594] = "Coffeetool PLC";
		o[595] = "Coffeetool PLC";
		o[600] = "End weight is negative!";
		o[601] = "終了重量がネガティブです！";
		o[604] = "Keyboard shortcuts";
		o[605] = "ショートカットキー";
		o[606] = "Open";
		o[607] = "開きます";
		o[608] = "Lowest temperature";
		o[609] = "最低温度";
		o[610] = "<b>Note:</b> You can access this window at any time via the “Help” menu";
		o[611] = "<b>注意：</b>このウィンドウには「ヘルプ」メニューからいつでもアクセスできます";
		o[614] = "Critical Error";
		o[615] = "致命的エラー";
		o[616] = "Continue offline";
		o[617] = "オフラインで続ける";
		o[620] = "Generic Siemens S7 over Network";
		o[621] = "ネットワークによるジェネリックSiemens S7";
		o[624] = "Min";
		o[625] = "最小";
		o[630] = "Start weight is negative!";
		o[631] = "開始重量がネガティブです！";
		o[632] = "Big-Endian word order (32-bit)";
		o[633] = "ビッグ・エンディアンワード順序(32-bit)";
		o[634] = "Please select a machine!";
		o[635] = "機械を選択してください！";
		o[648] = "Submit";
		o[649] = "サブミット";
		o[650] =
		        "Sorry, could not save roasting data. You may not have write access to the data directory. Please check.";
		o[651] = "申し訳ありません、ローストデータを保存できませんでした。データ ディレクトリーへの書き込み権限を確認してください。";
		o[656] = "New keyboard shortcuts";
		o[657] = "新しいキーボードショートカット";
		o[658] = "No QR-Code";
		o[659] = "QRコードなし";
		o[668] =
		        "Use it to reproduce profiles recorded with slider controls. You can always take charge at any moment by turning the replay off.";
		o[669] = "スライダーコントロールで記録されたプロファイルを再現するために使います。リプレイをオフにすることでいつでも管理できます。";
		o[672] = "Instructions";
		o[673] = "手順";
		o[676] = "Keyboard\u0004Enter";
		o[677] = "入力";
		o[680] = "Show gas control";
		o[681] = "ガスコントロールを表示";
		o[682] = "Mark with a comment";
		o[683] = "コメント付きでマークする";
		o[686] = "Stop";
		o[687] = "停止";
		o[692] = "Events";
		o[693] = "イベント";
		o[710] = "Portrait";
		o[711] = "ポートレート";
		o[714] = "Warning";
		o[715] = "注意";
		o[718] = "Keyboard\u0004Alt";
		o[719] = "Alt（オルトキー）";
		o[722] = "Error loading file {0}";
		o[723] = "ファイル{0} の読み込みエラー";
		o[724] = "Fatal error";
		o[725] = "致命的エラー";
		o[728] = "Slot";
		o[729] = "スロット";
		o[734] = "Toper PLC";
		o[735] = "Toper PLC";
		o[736] = "+- (Numpad)";
		o[737] = "+- (テンキー)";
		o[740] = "Missed task";
		o[741] = "未完了のタスク";
		o[744] = "Expand";
		o[745] = "展開";
		o[750] = "Airflow";
		o[751] = "空気の流れ";
		o[752] = "Assigned to";
		o[753] = "割り当て先";
		o[754] = "Green lots";
		o[755] = "生豆ロット";
		o[760] = "Switch to system print dialogue";
		o[761] = "システムの印刷ダイアログに切り替え";
		o[762] = "Customize roast labels";
		o[763] = "焙煎ラベルのカスタマイズ";
		o[776] = "Lower gas limit";
		o[777] = "ガスリミット下限";
		o[778] = "Profile:";
		o[779] = "プロファイル:";
		o[792] = "San Franciscan PID";
		o[793] = "San Franciscan PID";
		o[796] = "Error syncing data!";
		o[797] = "データの同期中にエラーが発生しました！";
		o[798] = "End of roast detected! Do you want to stop roasting?";
		o[799] = "焙煎終了が検出されました！焙煎を停止しますか。";
		o[802] = "Select/deselect a single entry";
		o[803] = "ひとつの項目を選択/選択解除";
		o[804] = "Flick possibility avoided";
		o[805] = "フリックの可能性を回避しました";
		o[808] = "All existing";
		o[809] = "既存するすべて";
		o[810] = "Roast value 1 / 2";
		o[811] = "焙煎値 1/2";
		o[814] = "Mark as reference";
		o[815] = "参考としてマークする";
		o[818] = "Missed goals";
		o[819] = "ゴール失敗";
		o[820] = "Detach sidebar";
		o[821] = "サイドバーを取り外す";
		o[822] = "Window closing";
		o[823] = "ウィンドウが閉じています";
		o[826] = "Minimum temperature has to be less than maximum temperature!";
		o[827] = "最低温度は最高温度以下である必要があります！";
		o[834] = "Menu sidebars and shortcuts";
		o[835] = "メニューのサイドバーとショートカット";
		o[842] = "Chart and comments";
		o[843] = "グラフとコメント";
		o[848] = "View, edit or delete comments during warm-up, pre-roast or throughout the roast.";
		o[849] = "暖め中、焙煎前、焙煎中にコメントを表示、編集、削除します。";
		o[854] =
		        "First crack prediction and gas measurement need to be enabled in order for the flick prediction to work. A flick can be influenced by gas management around the first crack.";
		o[855] =
		        "フリック予測が機能するには、１ハゼ予測とガス測定が有効である必要があります。フリックは１ハゼ発生ごろのガス管理に影響を受けます。";
		o[860] =
		        "When you assign a roast as a reference, you will see information like statistics, goals, comments and more.";
		o[861] = "ローストを参考として割り当てると、統計、ゴール、コメントなどの情報が表示されます。";
		o[864] =
		        "Note: all data is stored locally on your computer and will be uploaded the next time you log on and are connected to the internet.";
		o[865] = "注意：すべてのデータはあなたのコンピューターに保存されます。次回ログオンしインターネットへ接続した際にそれらのデータがアップロードされます。";
		o[866] = "Delete";
		o[867] = "削除する";
		o[876] = "Tasks";
		o[877] = "タスク";
		o[878] = "Start";
		o[879] = "開始します";
		o[886] = "Generic Modbus over serial port";
		o[887] = "シリアルポートによるジェネリックModbus";
		o[888] = "Sound alarm";
		o[889] = "アラーム音";
		o[890] =
		        "A support ticket (#{0}) has been created. A support representative will send you a personal response.\n"+
		        "We have sent you a ticket confirmation email to {1}. If you want to add comments or an update, simply respond to the confirmation email.";
		o[891] =
		        "サポートチケット（#{0}）が作成されました。 サポート担当者からの返信が直接あなたへ届きます。\n"+
		        "チケット確認メールが{1} へ送信されました。 コメントや更新を追加したい場合は、確認メールへ返信してください。";
		o[892] = "Profiles";
		o[893] = "プロファイル";
		o[896] = "Roast color";
		o[897] = "ローストカラー";
		o[902] = "Smart roast completed";
		o[903] = "スマート焙煎が完了しました";
		o[914] =
		        "Your current application version ({0}) is lower than the minimum required version ({1})!\n"+
		        "Please install an update from {2}!";
		o[915] =
		        "現在のアプリケーションバージョン（{0}）は最低限必要なバージョン（{1}）よりも低いです！\n"+
		        "{2}からアップデートをインストールしてください！";
		o[926] = "IMF PLC";
		o[927] = "IMF PLC";
		o[932] = "Slider controls";
		o[933] = "スライダーコントロール";
		o[934] = "Gas";
		o[935] = "ガス";
		o[936] =
		        "One or more comments are out of the time range and will be removed if you don't adjust their times in the comments window!\n"+
		        "Or do you want to proceed and drop them?";
		o[937] = "1項目またはそれ以上のコメントが時間範囲外にある為、コメント画面から時間を調整しない場合、それらは削除されます。\n"+
		                 "または、それらを続行してドロップしますか？";
		o[948] = "End";
		o[949] = "終了";
		o[952] = "Detecting start ...";
		o[953] = "開始を検出しています …";
		o[958] = "Reset chart axes";
		o[959] = "グラフ軸をリセット";
		o[960] =
		        "The measurement readouts are vital to control the conditions of your roasting machines. Once they are enabled, rearrange them in your RI preferences in the order that suits your needs. We’ll continue working on more customizations.";
		o[961] = "測定の読み取りは焙煎機の状態を制御するために極めて重要です。有効になったら、RIの環境設定で必要に合わせて順番を再配置します。弊社は引き続きカスタマイズを増やせるよう取り組んでいきます。";
		o[962] = "Duration";
		o[963] = "所要時間";
		o[968] = "End weight";
		o[969] = "終了時の重量";
		o[974] = "Monthly";
		o[975] = "毎月";
		o[976] = "Error starting application";
		o[977] = "アプリケーション起動中エラー";
		o[984] = "Ambient temp.";
		o[985] = "周囲温度。";
		o[992] = "Machine\u0004None";
		o[993] = "無し";
		o[994] = "Open the Pelviria Helpdesk in the browser";
		o[995] = "Cropsterのヘルプデスクをブラウザで開く";
		o[996] =
		        "Select the profile and batch size for the upcoming roast, as well as the green inventory lots involved. If the available weight of the green lots is less than the start weight for the batch, RI will inform you without interfering if you wish to go ahead.\n"+
		        "\n"+
		        "Customize the information to be shown about the reference set for the selected profile.";
		o[997] = "次の焙煎のプロファイルとバッチサイズに加えて、関係する生豆在庫ロットを選択します。その生豆ロットの利用可能重量がそのバッチの開始重量より小さい場合、RIは通知しますが、あなたが先に進みたいなら邪魔しません。\n"+
		                 "\n"+
		                 "選択したプロファイル用に設定された基準について表示される情報をカスタマイズします。";
		o[998] = "Comments";
		o[999] = "コメント";
		o[1018] = "Print selected roast label";
		o[1019] = "選択された焙煎ラベルを印刷";
		o[1020] = "Error setting up measurement source: {0}";
		o[1021] = "メジャーメントソース設定中のエラー: {0}";
		o[1022] = "Atilla Gold Plus PLC";
		o[1023] = "Atilla Gold Plus PLC";
		o[1030] = "Charge";
		o[1031] = "投入";
		o[1032] = "Reference value";
		o[1033] = "参考値";
		o[1034] = "Smart detection";
		o[1035] = "スマート検知";
		o[1040] = "your operating system";
		o[1041] = "お使いのオペレーティングシステム";
		o[1042] = "System";
		o[1043] = "システム";
		o[1048] = "Every roast";
		o[1049] = new String[]{" {0}焙煎ごと"};
		o[1054] =
		        "Configure at least one channel to start roasting!\n"+
		        "Open \"Preferences -> Machine\" and select a probe type, a curve name and enable visibility.";
		o[1055] = "焙煎を開始するには少なくとも 1 項目のチャネルを設定してください! \n"+
		                  "設定 を開き -> 機械” プローブの種類, カーブ名を選択し、表示を有効にします。";
		o[1058] = "Restart tour";
		o[1059] = "ツアーを再開";
		o[1060] = "Roast";
		o[1061] = "焙煎";
		o[1064] = "Changes to this setting only take effect after restarting the application.";
		o[1065] = "この設定変更は、アプリケーションの再起動後のみ有効です。";
		o[1068] = "Daily";
		o[1069] = "毎日";
		o[1078] = "Number of roasts";
		o[1079] = "焙煎の数";
		o[1090] =
		        "If you need to reduce the RoR curve noise, you can use this setting to apply a smoothing filter. But first we recommend checking the link below for troubleshooting related issues, like isolating the probes.";
		o[1091] =
		        "RoRカーブのノイズを軽減させる必要がある場合はこの設定を使用してスムージング フィルターを適用できます。 ただし、最初にプローブの分離などに関連する問題のトラブルシューティングについて、以下のリンクを確認することをお勧めします。";
		o[1092] =
		        "Temperature drop required to trigger these events. To detect the start the threshold has to be reached within 30 seconds, for the end within 5 seconds.";
		o[1093] = "これらのイベントをトリガーするために温度低下が必要です。開始を検出するために閾値を３０秒間内に到達する必要があります。終了は５秒間内に到達する必要があります。";
		o[1096] = "Marks Color change, First crack and Second crack based on your roasting profile’s bean temperature.";
		o[1097] = "ローストプロファイルの豆の温度に基づいて、色の変化、１ハゼ、２ハゼをマークします。";
		o[1102] = "Description";
		o[1103] = "説明";
		o[1108] = "BellaTW PIDs";
		o[1109] = "BellaTW PIDs";
		o[1110] = "Error setting up measurement source";
		o[1111] = "メジャーメントソース設定中のエラー";
		o[1116] = "Slave Id inlet temp.";
		o[1117] = "スレーブ Id 吸気口温度";
		o[1118] = "Final score";
		o[1119] = "最終スコア";
		o[1122] = "Reference information";
		o[1123] = "基準焙煎の情報";
		o[1128] = "Time expression";
		o[1129] = "時間表示";
		o[1132] = "Display “Between batch” curves and timer during pre- and post-roast";
		o[1133] = "プレ ローストとポスト ローストの『バッチ間\\b』カーブとタイマーを表示";
		o[1136] = "About Rate of Rise (RoR)";
		o[1137] = "温度上昇率（RoR）について";
		o[1138] = "Print preview";
		o[1139] = "印刷プレビュー";
		o[1140] = "Click anywhere on the chart to add a comment";
		o[1141] = "コメントを追加するにはグラフのどこかをクリックしましょう";
		o[1146] = "Finish roasting";
		o[1147] = "焙煎を終了する";
		o[1150] = "Replay off";
		o[1151] = "リプレイ・オフ";
		o[1160] = "Storage format temperatures";
		o[1161] = "ストレージフォーマット温度表示形式";
		o[1162] = "Roast notes";
		o[1163] = "ローストメモ";
		o[1164] = "Export log files";
		o[1165] = "ログファイルのエクスポート";
		o[1166] = "Parity";
		o[1167] = "パリティ";
		o[1170] = "Profile notes";
		o[1171] = "プロファイルメモ";
		o[1178] = "Latest production cupping";
		o[1179] = "最新生産カッピング";
		o[1184] = "Text";
		o[1185] = "テキスト";
		o[1186] = "Resistance temperature detectors (Pt100/Pt1000 RTDs)";
		o[1187] = "抵抗温度ディテクター（Pt100/Pt1000のRTD）";
		o[1188] = "Base font size";
		o[1189] = "基本フォントサイズ";
		o[1190] = "Color change";
		o[1191] = "カラーチェンジ";
		o[1198] = "Ideal for business card size";
		o[1199] = "名刺サイズに最適";
		o[1202] = "Today's production";
		o[1203] = "今日の生産";
		o[1206] = "Restart between batch protocol";
		o[1207] = "バッチ プロトコール間をリスタート";
		o[1212] = "Printer";
		o[1213] = "プリンター";
		o[1216] = "Green grading";
		o[1217] = "グリーン グレーディング";
		o[1220] = "Fahrenheit";
		o[1221] = "華氏 °F";
		o[1224] =
		        "The support ticket could not be created!\n"+
		        "Please try again or contact us directly\n"+
		        "by sending an email to support@vendor.example.";
		o[1225] = "サポートチケットを作成できませんでした！\n"+
		                  "もう一度お試しいただくか、直接お問い合わせください\n"+
		                  "support@vendor.exampleまでEメールを送信してください。";
		o[1226] = "Text comments";
		o[1227] = "テキストコメント";
		o[1230] = "Defines the size for the labels. The size of the sections’ content is defined in proportion to the base font size.";
		o[1231] = "ラベルの大きさを決めます。このセクションのコンテンツの大きさは、基本となるフォントの大きさに比例して決まります。";
		o[1232] = "Add gas comment";
		o[1233] = "ガスについてのコメントを追加";
		o[1238] = "Reset temperatures";
		o[1239] = "温度を再設定";
		o[1240] = "Weekly";
		o[1241] = "毎週";
		o[1242] =
		        "Previously, when replaying a reference via the slider controls, all changes replayed were based on temperature. This resulted in slider control increases not being made at the ideal time. We looked in depth at these cases and improved the feature, basing gas control increases on time and, as before, control decreases on temperature.";
		o[1243] = "これまでは、スライダーコントロールで基準焙煎をリプレイすると、リプレイされたすべての変化が温度に基づいていました。このため理想的な時間でスライダーコントロールを上げることができませんでした。こうしたケースを詳しく調べて機能を改善し、ガスコントロールの上昇が時間に基づき、以前と同じく、スライダーコントロールの低下は温度に基づくようにしました。";
		o[1250] = "Double-click";
		o[1251] = "ダブルクリック";
		o[1256] = "After the first roast the between batch protocol will be shown here.";
		o[1257] = "最初の焙煎後にバッチ間プロトコルがここに表示されます。";
		o[1260] = "Return temp.";
		o[1261] = "リターン温度。";
		o[1262] = "Green coffee";
		o[1263] = "生豆";
		o[1264] = "Yang-Chia PIDs";
		o[1265] = "Yang-Chia PIDs";
		o[1266] = "Phidgets/Delta controls (USB port on the back)";
		o[1267] = "Phidgets / Deltaコントロール（背面のUSBポート）";
		o[1278] = "Roast volume";
		o[1279] = "焙煎量";
		o[1282] = "None";
		o[1283] = "無し";
		o[1284] = "Reset between batch timer";
		o[1285] = "バッチタイマー間をリセット";
		o[1286] = "Hint: Credentials are the same as for the Pelviria web platform.";
		o[1287] = "ヒント：クレデンシャルはクロップスターウェブプラットフォームと同じものです。";
		o[1292] = "Comment at:";
		o[1293] = "以下にコメント：";
		o[1298] = "Hide past reference curve comments";
		o[1299] = "過去の基準カーブのコメントを隠す";
		o[1300] = "Read the article “Isolating probes”.";
		o[1301] = "「プローブの分離」記事を読む。";
		o[1310] = "Total";
		o[1311] = "合計";
		o[1312] = "Dismiss";
		o[1313] = "消す";
		o[1322] = "_Exit";
		o[1323] = "_終了";
		o[1324] =
		        "Adjust the split layout to your needs:\n"+
		        "\n"+
		        "• With Between Batch Protocol (BBP) enabled on the left side, you can control your machine's conditions while you prepare the next batch on the right.\n"+
		        "• Without BBP, prepare the next batch on the left and observe the profile reference information on the right.";
		o[1325] =
		        "必要に応じて分割レイアウトを調整：\n"+
		        "\n"+
		        "・右側で次のバッチの準備をしながら、左側のバッチ間プロトコル（BBP）を使って焙煎機の状態を制御できます。\n"+
		        "・BBPを使わず、左側で次のバッチの準備をして、右側でプロファイルの基準の情報を観察する。";
		o[1330] = "Diedrich PLC";
		o[1331] = "Diedrich PLC";
		o[1336] = "Smart features";
		o[1337] = "スマート機能";
		o[1340] = "_Links";
		o[1341] = "_リンク";
		o[1346] = "Stop bits";
		o[1347] = "ストップビット";
		o[1350] = "X-axis";
		o[1351] = "X軸";
		o[1352] = "Green lot(s)";
		o[1353] = "生豆ロット";
		o[1374] = "Results";
		o[1375] = "結果";
		o[1376] = "Preferences > Chart axes";
		o[1377] = "環境設定 > グラフの軸";
		o[1380] = "Roast value";
		o[1381] = "ロースト数値";
		o[1382] = "Login failed";
		o[1383] = "ログインに失敗しました";
		o[1408] = "System setup";
		o[1409] = "システムの設定";
		o[1416] = "Stop roasting (twice to confirm)";
		o[1417] = "焙煎を停止する（2回承諾する）";
		o[1418] = "Your account has been put on hold!";
		o[1419] = "あなたのアカウントは一時的に停止されました！";
		o[1430] = "Register exhaust temp.";
		o[1431] = "排気温度を登録。";
		o[1434] = "With {0} this version will be disabled!";
		o[1435] = "{0} でこのバージョンは無効になります!";
		o[1440] = "Login cancelled by the user";
		o[1441] = "ログインがユーザーによりキャンセルされました";
		o[1448] = "Every {0} roasted";
		o[1449] = "{0}回焙煎されるごと";
		o[1452] = "Mill City (all versions - Phidgets and PIDs/PLC)";
		o[1453] = "Mill City（すべてのバージョン-PhidgetsとPID / PLC）";
		o[1456] = "Pre-blends: More flexibility on profile ratios";
		o[1457] = "プレブレンド：プロファイル比率にさらなる柔軟性を";
		o[1460] = "Remember: the minimum and maximum values of the RoR will be affected by the “Time expression” setting found under “Rate of Rise (RoR)”.";
		o[1461] = "注意：RoRの最大値と最小値は「温度上昇率（RoR）」の下にある「時間表示」設定の影響を受けます。";
		o[1464] =
		        "One of the essential parts of Roasting Intelligence:\n"+
		        "\n"+
		        "• Control your roast progress with the Start, Abort, Stop and Upload command buttons.\n"+
		        "• Turn any enabled Smart assistant On or Off.\n"+
		        "• Observe your roast KPIs like duration, development, between batch timer, and more.";
		o[1465] =
		        "Roasting Intelligenceの基本的部分の1つ：\n"+
		        "\n"+
		        "・開始、中止、停止、アップロードのコマンドボタンで焙煎の進捗状況を制御します。\n"+
		        "・有効なスマートアシスタントをオンまたはオフにします。\n"+
		        "・所要時間、デベロップメント、バッチ間タイマーなどの焙煎KPIを観察します。";
		o[1466] = "Synchronize local data with the Pelviria web platform";
		o[1467] = "ローカルデータをCropsterのウェブプラットフォームと同期させる";
		o[1472] = "Next roast";
		o[1473] = "次のロースト";
		o[1476] = "Won't do";
		o[1477] = "しない";
		o[1480] = "Sensitive";
		o[1481] = "センシティブ：";
		o[1488] =
		        "We keep building smart tools to support you while roasting! How does the tracking assistant work? First, it analyzes a profile’s reference for up to 2 minutes and then makes the necessary gas and airflow changes to track the reference as close as possible.\n"+
		        "\n"+
		        "Important: The tool doesn’t automate roasting and a roasters oversight is always required.";
		o[1489] =
		        "弊社は焙煎中にあなたをサポートするスマートツールを構築しています！この追跡アシスタントの仕組みは？"+
		        "まず、プロファイルの基準を最大2分間分析してから、ガスと空気の流れに必要な変更を行い、できる限り詳しく基準を追跡します。\n"+
		        "\n"+
		        "重要：このツールは焙煎を自動化するものではなく、必ず焙煎者の監視が必要です。";
		o[1490] = "Date";
		o[1491] = "日付";
		o[1494] = "Useful to see the gas curve as comments, without overcrowding the roast chart.";
		o[1495] = "焙煎グラフを詰め込みすぎず、ガスカーブをコメントとみなすのは有益です。";
		o[1496] = "Santoker";
		o[1497] = "Santoker";
		o[1504] = "Stop roasting (twice with stop confirmation enabled)";
		o[1505] = "焙煎を停止（2回の停止確認で有効）";
		o[1512] = "Selected";
		o[1513] = "選択済み";
		o[1518] = "Curve";
		o[1519] = "カーブ";
		o[1520] = "Time";
		o[1521] = "時間";
		o[1530] = "Probat PLC";
		o[1531] = "Probat PLC";
		o[1532] = "Landscape";
		o[1533] = "ランドスケープ";
		o[1534] = "Error starting replay for {0}";
		o[1535] = "{0} のリプレイ開始エラー";
		o[1536] = "Controls";
		o[1537] = "コントロール";
		o[1538] = "Close dialogs and popup windows";
		o[1539] = "ダイアログとポップアップウィンドウを閉じる";
		o[1542] = "Drum pressure control";
		o[1543] = "ドラム圧力コントロール";
		o[1544] = "Coffed Auto PLC";
		o[1545] = "Coffed Auto PLC";
		o[1550] = "Besca Auto PLC";
		o[1551] = "Besca Auto PLC";
		o[1552] = "Logout";
		o[1553] = "ログアウト";
		o[1558] = "{0}: Version {1} (< {2}) not supported!";
		o[1559] = "{0}：バージョン{1}（<{2}）はサポートされていません！";
		o[1564] = "Save";
		o[1565] = "保存する";
		o[1570] = "Reset profile slider controls settings at end of roast cycle after {0} seconds";
		o[1571] = "焙煎サイクル終了の{0}秒後にプロファイルのスライダーコントロール設定をリセットします。";
		o[1574] = "What's new?";
		o[1575] = "新機能情報";
		o[1576] = "Pelviria Roasting Intelligence";
		o[1577] = "クロップスターロースティング・インテリジェンス";
		o[1580] =
		        "Are you sure you want to continue?\n"+
		        "\n"+
		        "The timer will start again from 00:00 and the between batch data recorded so far will be lost.";
		o[1581] = "本当に続行しますか？\n"+
		                  "\n"+
		                  "タイマーは00:00から再度開始され、これまでに記録されたバッチ間のデータは失われます。";
		o[1584] = "Reset chart axes to the preferences defaults";
		o[1585] = "グラフの軸を環境設定の初期設定にリセットする";
		o[1588] = "Roast value 1";
		o[1589] = "ロースト値１";
		o[1590] = "Roast value 2";
		o[1591] = "ロースト値２";
		o[1600] = "Error packing files";
		o[1601] = "ファイル 圧縮エラー";
		o[1602] = "_Account";
		o[1603] = "_アカウント";
		o[1604] = "Option for placement of QR code\u0004Bottom";
		o[1605] = "下部";
		o[1606] = "End temperature";
		o[1607] = "終了時の温度";
		o[1610] = "See more keyboard shortcuts";
		o[1611] = "キーボードショートカットをさらに表示";
		o[1612] = "Between batch timer";
		o[1613] = "バッチタイマー間で";
		o[1614] =
		        "By logging out personal data like user credentials and selected machine will be cleared! Do you want to proceed?";
		o[1615] = "ユーザークレデンシャル、個人情報また選択された機械などのデータはログアウトすることにより、クリアされます！続行しますか？";
		o[1622] = "No profile";
		o[1623] = "プロファイルなし";
		o[1626] = "Offset";
		o[1627] = "オフセット";
		o[1632] = "Pre-fill";
		o[1633] = "事前充填";
		o[1638] = "Reset timer";
		o[1639] = "タイマーをリセット";
		o[1640] = "Flick prediction";
		o[1641] = "フリック予測";
		o[1642] = "Support";
		o[1643] = "サポート";
		o[1648] = "Start of roast";
		o[1649] = "焙煎の開始";
		o[1652] = "Username";
		o[1653] = "ユーザー名";
		o[1658] = "Upper gas limit";
		o[1659] = "ガスリミット上限";
		o[1662] = "Overdue by";
		o[1663] = "賞味期限";
		o[1664] = "Select source ...";
		o[1665] = "データソースを選択...";
		o[1670] = "Development";
		o[1671] = "デヴェロップメント";
		o[1672] = "Detailed (up to 12 slots)";
		o[1673] = "詳細（12スロットまで）";
		o[1676] = "Transducer 11 wc (IR series on LP gas)";
		o[1677] = "変換器11 wc（LPガスのIRシリーズ）";
		o[1678] = "Last synced: {0}";
		o[1679] = "前回の同期: {0}";
		o[1680] = "Unknown host!";
		o[1681] = "不明なホスト!";
		o[1684] = "Increase gas control by 1%";
		o[1685] = "ガスコントロールを1%上げる";
		o[1686] = "Wrong username and/or password!";
		o[1687] = "間違ったユーザー名また/またはパスワードです！";
		o[1690] = "Range";
		o[1691] = "範囲";
		o[1692] = "Kapok PIDs";
		o[1693] = "Kapok PIDs";
		o[1696] = "Rate of Rise (RoR)";
		o[1697] = "温度上昇率(RoR)";
		o[1712] = "Keyboard\u0004Esc";
		o[1713] = "Esc（エスケープキー）";
		o[1716] = "Auto-mark development events (only based on bean temperature available)";
		o[1717] = "デベロップメントイベントを自動マーク（利用可能な豆温度に基づいたもののみ）";
		o[1724] =
		        "Please contact us if you have problems to obtain an up-to-date version of the Roasting Intelligence software.";
		o[1725] =
		        "ローストインテリジェンスソフトウェアの最新バージョンを入手する際に問題がある場合は、お問い合わせください。";
		o[1728] = "Discard or save changes to close the batch!";
		o[1729] = "変更を破棄または保存して、バッチを閉じてください！";
		o[1730] = "Cmd+1";
		o[1731] = "Cmd+1";
		o[1732] = "Cmd+2";
		o[1733] = "Cmd+2";
		o[1734] = "Cmd+3";
		o[1735] = "Cmd+3";
		o[1738] = "Option for placement of QR code\u0004Top";
		o[1739] = "上部";
		o[1742] = "Deviation";
		o[1743] = "ずれ";
		o[1746] = "Machine";
		o[1747] = "機械";
		o[1752] = "Encoding";
		o[1753] = "エンコーディング";
		o[1754] = "Web service URL";
		o[1755] = "WebサービスURL";
		o[1758] = "First crack";
		o[1759] = "１ハゼ";
		o[1760] = "Close";
		o[1761] = "閉じる";
		o[1762] = "Lower drum speed limit";
		o[1763] = "ドラムの下限速度";
		o[1764] = "ZIP files (.zip)";
		o[1765] = "ZIP ファイル (.zip)";
		o[1766] = "Temperature-based auto-start and end of roast";
		o[1767] = "温度に基づいた、焙煎の自動スタートと終了";
		o[1772] = "Do you really want to close the application?";
		o[1773] = "本当にアプリケーションを終了しますか。";
		o[1774] = "Mark on reference's time";
		o[1775] = "基準焙煎の時間にマークする";
		o[1784] = "Select machine";
		o[1785] = "機械を選択";
		o[1788] = "IP-CC PLC";
		o[1789] = "IP-CC PLC";
		o[1790] = "Reset axes";
		o[1791] = "軸をリセットする";
		o[1794] = "Baud rate";
		o[1795] = "ボーレート";
		o[1796] = "Type";
		o[1797] = "種類";
		o[1810] = "System default";
		o[1811] = "システムデフォルト";
		o[1812] = "Register gas";
		o[1813] = "ガスを登録";
		o[1816] = "Modbus function";
		o[1817] = "Modbus機能";
		o[1818] = "Hide all";
		o[1819] = "全て隠す";
		o[1822] =
		        "The machine configuration file could not be read.\n"+
		        "Please select your machine to re-load the preferences.";
		o[1823] =
		        "焙煎機の設定ファイルが読み込めませんでした。\n"+
		        "焙煎機を選んで、設定を再読み込みしてください。";
		o[1834] = "Green inventory";
		o[1835] = "生豆インベントリー";
		o[1842] = "Ctrl+1";
		o[1843] = "Ctrl+1";
		o[1844] = "Ctrl+2";
		o[1845] = "Ctrl+2";
		o[1846] = "Ctrl+3";
		o[1847] = "Ctrl+3";
		o[1848] = "You have to select a lot for every component!";
		o[1849] = "全てのコンポーネントのロットを選択してください！";
		o[1850] = "For more information about setting a reference, visit our manual:";
		o[1851] = "参考の設定詳細については、マニュアルをご覧ください：";
		o[1860] = "Interface";
		o[1861] = "インターフェイス";
		o[1862] = "Mark as Won't do";
		o[1863] = "「しない」としてマークする";
		o[1864] = "Charts";
		o[1865] = "グラフ";
		o[1868] = "Keyboard\u0004Ctrl";
		o[1869] = "Ctrl（コントロールキー）";
		o[1870] = "n/a";
		o[1871] = "該当なし";
		o[1872] = "Keyboard\u0004Meta";
		o[1873] = "Meta（メタキー）";
		o[1874] = "Airflow control";
		o[1875] = "空気の流れの管理";
		o[1882] = "_Preferences";
		o[1883] = "_環境設定";
		o[1884] = "All";
		o[1885] = "全て";
		o[1888] = "Option for placement of QR code\u0004None";
		o[1889] = "無し";
		o[1892] =
		        "The prediction starts at least 2 minutes into the roast and predicts curves for the upcoming 2 minutes.";
		o[1893] = "予測は焙煎開始少なくとも2分で始まり、次の2分間カーブを予測する。";
		o[1898] = "Second crack";
		o[1899] = "２ハゼ";
		o[1904] = "Stop roasting requires a second click for confirmation";
		o[1905] = "焙煎停止は確認のために2回目のクリックが必要です";
		o[1908] = "Collapse";
		o[1909] = "崩壊";
		o[1910] = "Interface Tour";
		o[1911] = "インターフェイスツアー";
		o[1914] = "Tooltips that provide information about the usage and behaviour of certain tools.";
		o[1915] = "ツールチップは特定のツールの使い方と動作についての情報を提供します。";
		o[1922] =
		        "We have made changes to RI keyboard shortcuts to ensure they are easier to discover, memorize and don't conflict with those of other programs, actions within RI, or potential new shortcuts added in the future.\n"+
		        "\n"+
		        "If you are used to old shortcuts, we suggest reviewing the new list, which can be found under \"Help -> Keyboard shortcuts\".";
		o[1923] = "より見つけやすく、より記憶しやすく、他のプログラムのキーボードショートカットやRI内の他のアクションや今後追加されるかもしれない新しいショートカットと衝突しないように、RIのキーボードショートカットを変更しました。\n"+
		                  "\n"+
		                  "従来のショートカットに慣れているなら、新しいリストを確認することをおすすめします。リストは「ヘルプ -> キーボードショートカット」にあります。";
		o[1932] = "Profile without reference";
		o[1933] = "参考の無いプロファイル";
		o[1934] = "The preferences file could not be read.\nThe default preferences have been restored.";
		o[1935] = "設定ファイルが読み込めませんでした。\nデフォルトの設定に戻りました。";
		o[1940] = "Print";
		o[1941] = "印刷する";
		o[1954] = "Error updating task:";
		o[1955] = "タスクの更新エラー：";
		o[1956] = "Drum temp.";
		o[1957] = "ドラム温度。";
		o[1958] = "Never";
		o[1959] = "いいえ";
		o[1960] = "First crack prediction";
		o[1961] = "１ハゼ予測";
		o[1962] = "Between batch protocol";
		o[1963] = "バッチ プロトコール間で";
		o[1964] = "Restart required";
		o[1965] = "再起動が必要です";
		o[1966] = "Analysis";
		o[1967] = "分析";
		o[1968] = "Abort";
		o[1969] = "中止";
		o[1972] = "Start roasting";
		o[1973] = "焙煎を開始する";
		o[1974] = "Default (Current user)";
		o[1975] = "デフォルト（現在のユーザー）";
		o[1980] = "_Synchronize";
		o[1981] = "_同期する";
		o[1984] = "Overdue task";
		o[1985] = "期日が過ぎたタスク";
		o[1990] = "Attach sidebar";
		o[1991] = "サイドバーを追加する";
		o[1994] = "Do you want to abort this roast and discard all recorded data?";
		o[1995] = "この焙煎を中止し、記録された全てのデータを破棄しますか。";
		o[1996] = "Database";
		o[1997] = "データーベース";
		o[1998] = "Toggle assistant on/off";
		o[1999] = "切り替えアシスタントオン／オフ";
		o[2000] = "Serial port";
		o[2001] = "シリアルポート";
		o[2004] = "Keyboard\u0004Space";
		o[2005] = "Space（スペースキー）";
		o[2006] = "Finalize and upload the current roast";
		o[2007] = "現在の焙煎を終了してアップロードする";
		o[2010] = "Other goals";
		o[2011] = "他のゴール";
		o[2014] = "+{0} day";
		o[2015] = new String[]{"+{0}日"};
		o[2018] = "Error marking reference:";
		o[2019] = "次の基準のマーク処理エラー：";
		o[2020] = "Register bean temp.";
		o[2021] = "豆温度を登録。";
		o[2036] = "_Logout";
		o[2037] = "_ログアウト";
		o[2040] = "Moisture";
		o[2041] = "水分";
		o[2042] = "To start your roast, please select a lot for every component";
		o[2043] = "ローストを開始するには、全コンポーネントのロットを選択してください";
		o[2050] = "Remember credentials";
		o[2051] = "資格・証明情報を覚える";
		o[2054] = "_Help";
		o[2055] = "_ヘルプ";
		o[2072] = "Afterburner 2";
		o[2073] = "アフターバーナー２";
		o[2076] = "Start time";
		o[2077] = "開始時間";
		o[2080] = "Negative values allowed! All times are recalculated in relation to this value.";
		o[2081] = "負の値が許可されています ！この値に基づき全ての時間が再計算されます。";
		o[2082] = "A known feature is now more robust: Replay Sliders";
		o[2083] = "既知の機能がさらに強力になりました：リプレイスライダー";
		o[2084] = "Before starting to roast you have to select a machine in the preferences!";
		o[2085] = "焙煎開始前に、環境設定で機械を選択する必要があります！";
		o[2088] = "End time";
		o[2089] = "終了時間";
		o[2100] = "This roast did not miss any goals.";
		o[2101] = "この焙煎はどの目標も下回りませんでした。";
		o[2106] = "Comment";
		o[2107] = "コメント";
		o[2112] = "Synchronization pending";
		o[2113] = "保留中の同期";
		o[2114] = "Upper fan speed limit";
		o[2115] = "ファンの上限速度";
		o[2116] = "Detect end when temperature drops by";
		o[2117] = "温度の低下時、終了を検出する";
		o[2122] = "General";
		o[2123] = "一般";
		o[2132] = "Update";
		o[2133] = "更新する";
		o[2134] = "Rate of Rise";
		o[2135] = "温度上昇率";
		o[2142] = "Enable replay feature";
		o[2143] = "リプレイ機能を有効にする";
		o[2148] = "Select color";
		o[2149] = "色を選択";
		o[2154] = "Integer (16-bit)";
		o[2155] = "整数 (16 ビット)";
		o[2156] = "Error loading preferences";
		o[2157] = "設定の読み込みエラー";
		o[2162] = "Source connected";
		o[2163] = new String[]{"ソースが接続されています"};
		o[2170] = "Minimum rise rate has to be less than maximum rise rate!";
		o[2171] = "最低温度上昇率は最高温度上昇率以下である必要があります ！";
		o[2174] = "Voltage divider (All models since 2018)";
		o[2175] = "分圧器（2018年以降の全機種）";
		o[2180] = "Maximum gas";
		o[2181] = "最大ガス";
		o[2190] = "Dev. time ratio";
		o[2191] = "デヴェロップメントタイム比率";
		o[2200] = "Garanti PIDs";
		o[2201] = "Garanti PIDs";
		o[2202] =
		        "Enabled measurement curves and the between batch timer will be displayed when a roast is finished and before a new roast starts.";
		o[2203] = "ローストの終了時と新しいローストの開始前に有効なメジャーメントとバッチタイマー間が表示されます。";
		o[2206] = "Comments to show and to be added (by reference and current roast)";
		o[2207] = "（基準焙煎や現在の焙煎のそばに）表示し、追加されるコメント";
		o[2210] = "Half-yearly";
		o[2211] = "半年に1回";
		o[2212] =
		        "Some curves range past the end time of the roast and will be cropped!\n"+
		        "Do you want to proceed and trim the curves?";
		o[2213] = "いくつかのカーブが焙煎の終了時間範囲を超え、それらはトリミングされます! \n"+
		                  "続行してカーブをトリムしますか。";
		o[2216] = "Flick possibility detected";
		o[2217] = "フリックの可能性を検出しました";
		o[2226] = "60 seconds before first crack and end of the profile";
		o[2227] = "１ハゼとプロファイル終了60秒前";
		o[2232] = "Unknown host: {0}";
		o[2233] = "不明なホスト: {0}";
		o[2250] = "Giesen PLC";
		o[2251] = "Giesen PLC";
		o[2254] = "In progress";
		o[2255] = "進行中";
		o[2258] = "At the bottom";
		o[2259] = "下部";
		o[2260] = "Error connecting to {0}!";
		o[2261] = "{0}へ接続中にエラーが発生しました！";
		o[2262] = "Syncing data ...";
		o[2263] = "データを同期中…";
		o[2266] = "Productivity and help hints";
		o[2267] = "生産性とヘルプのヒント";
		o[2272] =
		        "Between batch protocols help you roast more consistently. You can also evaluate them afterwards with the Roast Compare report.";
		o[2273] = "バッチ プロトコール間はより一層一貫し安定した焙煎に役立ちます。 ロースト比較レポートを使用し後からそれらを評価することもできます。";
		o[2274] = "Weight (Start / End / Loss)";
		o[2275] = "重量 (開始/終了/減少)";
		o[2278] = "Fan speed";
		o[2279] = "ファン回転速度";
		o[2282] = "Reverse landscape";
		o[2283] = "逆向きランドスケープ";
		o[2292] = "Height";
		o[2293] = "高さ";
		o[2298] = "Lilla PLC";
		o[2299] = "Lilla PLC";
		o[2300] = "Events and comments";
		o[2301] = "イベントとコメント";
		o[2302] = "+{0} roast";
		o[2303] = new String[]{"+{0}焙煎"};
		o[2304] = "Roasts";
		o[2305] = "ロースト";
		o[2306] = "Notification {0,number,#0} of {1,number,#0}";
		o[2307] = "{1,number,#0}件のうち{0,number,#0}件を通知";
		o[2316] = "The following errors occurred on application startup:";
		o[2317] = "アプリケーションの起動時に次のエラーが発生しました：";
		o[2326] = "Nordic Coffee PIDs";
		o[2327] = "Nordic Coffee PIDs";
		o[2336] = "Shutting down ...";
		o[2337] = "シャットダウン中…";
		o[2342] = "Integer (32-bit)";
		o[2343] = "整数 (32 ビット)";
		o[2344] = "Your log files will be automatically attached to provide additional technical information related directly to your feedback.";
		o[2345] = "ログファイルは、フィードバックに直接関連する追加の技術情報を提供するために自動で添付されます。";
		o[2346] = "Bending RI to your needs: Detachable Sidebars";
		o[2347] = "RIをあなたのニーズに合わせる：取り外せるサイドバー";
		o[2348] = "Burner temp.";
		o[2349] = "バーナー温度。";
		o[2352] = "Hints";
		o[2353] = "ヒント";
		o[2356] = "Decrease gas control by 1%";
		o[2357] = "ガスコントロールを1%下げる";
		o[2366] = "Closed";
		o[2367] = "閉じた";
		o[2368] = "Density";
		o[2369] = "密度";
		o[2370] = "Increase/decrease slider values";
		o[2371] = "スライダーの値を上げる／下げる";
		o[2380] = "Setting a reference curve";
		o[2381] = "参考カーブの設定";
		o[2382] = "Ideal for A5 paper size";
		o[2383] = "A5用紙サイズに最適";
		o[2386] = "Submit a support ticket";
		o[2387] = "サポートチケットをサブミット";
		o[2388] = "Add second crack comment";
		o[2389] = "２ハゼについてのコメントを追加";
		o[2392] = "Typhoon PLC";
		o[2393] = "Typhoon PLC";
		o[2398] = "Colortrack Real-time Laser";
		o[2399] = "Colortrack Real-time Laser";
		o[2404] = "Temperature unit";
		o[2405] = "温度ユニット";
		o[2408] = "Open keyboard shortcuts";
		o[2409] = "キーボードショートカットを開く";
		o[2410] = "Value";
		o[2411] = "値";
		o[2412] =
		        "Some of the changes will only be applied after a restart of the Roasting intelligence application. The application is closed now.";
		o[2413] = "変更の一部は、ロースティング・インテリジェンス ・アプリケーションの再起動後のみ適用されます。アプリケーションは現在閉じられています。";
		o[2424] = "Channel";
		o[2425] = "チャンネル";
		o[2428] =
		        "To add a comment simply click on the chart. The comment will appear at the exact time where you clicked. You can of course change the time if you want!";
		o[2429] = "コメントを追加するには、チャートをクリックしましょう。コメントは、クリックをした時刻に表示されます。時刻は変更可能です！";
		o[2432] = "Anyone";
		o[2433] = "誰でも";
		o[2436] = "Your production is up to date";
		o[2437] = "製造は最新です";
		o[2438] = "The maximum delay to reset the gas setting is 10 minutes (600 seconds)!";
		o[2439] = "ガス設定をリセットする遅延は最大10分（600秒）です！";
		o[2440] = "Bean temperature and RoR prediction curves";
		o[2441] = "豆の温度とRoR予測カーブ";
		o[2442] = "Pressure";
		o[2443] = "プレッシャー";
		o[2444] = "Customize comments";
		o[2445] = "コメントをカスタマイズ";
		o[2448] = "Development time";
		o[2449] = "デヴェロップメントタイム";
		o[2454] = "Demo control (fake control doing nothing)";
		o[2455] = "コントロールデモ（何もせずコントロールのふりをする）";
		o[2460] = "Temperature sensor (Ungrounded K/J/E/T-type thermocouples)";
		o[2461] = "温度センサー (非接地K/J/E/T-熱電対タイプ)";
		o[2462] = "To start your roast, please select a profile";
		o[2463] = "ローストを開始するには、プロファイルを選択してください";
		o[2470] = "Loading machine preferences ...";
		o[2471] = "機械設定を読み込んでいます...";
		o[2474] = "Proaster PIDs (Autonics TK4S)";
		o[2475] = "Proaster PIDs (Autonics TK4S)";
		o[2476] = "Orientation";
		o[2477] = "方向";
		o[2478] = "Subject";
		o[2479] = "件名";
		o[2480] = "Error loading native library!";
		o[2481] = "ネイティブライブラリーの読み込みエラー！";
		o[2486] = "Profile";
		o[2487] = "プロファイル";
		o[2488] = "A new powerful AI tool: the Tracking Assistant";
		o[2489] = "新しいパワフルなAIツール：追跡アシスタント";
		o[2490] = "Drying, Maillard, Development time";
		o[2491] = "乾燥、メイラード、デベロップメントの時間";
		o[2492] = "Minimum airflow";
		o[2493] = "最小エアフロー";
		o[2496] = "Increase/decrease gas control (always)";
		o[2497] = "ガスコントロールを上げる／下げる（常時）";
		o[2510] = "Drum speed";
		o[2511] = "ドラムスピード";
		o[2516] = "There is no data available for this roast at the moment.";
		o[2517] = "現在、この焙煎に利用できるデータはありません。";
		o[2522] = "Select multiple adjacent entries";
		o[2523] = "複数の調整項目を選択";
		o[2528] =
		        "Your current application version ({0}) is lower than the recommended version ({1})!\n"+
		        "Please install an update from {2}!";
		o[2529] = "現在のアプリケーションバージョン（{0}）は推奨バージョン（{1}）より低いです！\n"+
		                  "{2}からアップデートをインストールしてください！";
		o[2530] = "No printer found!";
		o[2531] = "プリンタが見つかりませんでした！";
		o[2532] = "Current roast";
		o[2533] = "現在のロースト";
		o[2542] =
		        "Execute the following command on the terminal:\n"+
		        "{0}";
		o[2543] =
		        "終了時、次のコマンドを実行:\n"+
		        " {0}";
		o[2544] = "Due";
		o[2545] = "期日";
		o[2548] =
		        "Use the Replay button to replicate a roast by following the profile’s slider control changes. This feature resets the slider controls to the starting setting of a profile at the end of the roast cycle after the selected delay.";
		o[2549] =
		        "リプレイボタンを使うと、プロファイルのスライダーコントロールの変化をたどりながら焙煎を再現します。この機能は焙煎サイクルの終了後、選択された遅延時間が経過するとスライダーコントロールをプロファイルの開始時設定にリセットします。";
		o[2554] = "Reset to default";
		o[2555] = "デフォルトにリセット";
		o[2558] = "Decimal with 2 digits (16-bit)";
		o[2559] = "小数点以下 2 桁 (16 ビット)";
		o[2568] = "Between batch time";
		o[2569] = "バッチ時間の間で";
		o[2578] =
		        "We’ve revamped RI’s keyboard shortcuts! Our goal? To base them on universal shortcuts, make them easier to remember & conflict-free, and make space for other shortcuts coming soon.\n"+
		        "\n"+
		        "The featured image is an example of some key actions on an English keyboard. We recommend checking the new shortcuts before you start roasting.";
		o[2579] = "RIのキーボードショートカットが改良されました！目標ですか？ユニバーサルショートカットに基づき、より覚えやすく、衝突することもなく、今後の他のショートカットのためのスペースを確保することです。\n"+
		                  "\n"+
		                  "掲載画像は英語版キーボードでのいくつかのキーアクションの例です。焙煎を始める前に、新しいショートカットを確認することをお勧めします。";
		o[2582] =
		        "This is an outdated beta version and is no longer supported!\n"+
		        "\n"+
		        "Remove the software and install the current version from the following URL:";
		o[2583] = "これは古いベータバージョンのため既にサポートされていません！";
		o[2588] = "Gas control";
		o[2589] = "ガスコントロール";
		o[2612] = "Reset productivity hints";
		o[2613] = "生産性のヒントをリセット";
		o[2622] = "Export the log files to share with the Pelviria support team";
		o[2623] = "ログファイルをエクスポートして、Cropsterのサポートチームと共有する";
		o[2632] = "Weight loss";
		o[2633] = "重量減少";
		o[2634] = "Forgot your password?";
		o[2635] = "パスワードをお忘れですか ?";
		o[2636] = "Fabrica Roasters PIDs";
		o[2637] = "Fabrica Roasters PIDs";
		o[2638] = "Additional roast timers and phases";
		o[2639] = "追加の焙煎タイマーと工程";
		o[2640] = "No writable source found to control!";
		o[2641] = "コントロールする書き込み可能なソースが見つかりません！";
		o[2656] = "Edit roast";
		o[2657] = "ローストを編集";
		o[2658] = "A flick can be influenced by gas management around the first crack event.";
		o[2659] = "フリックは１ハゼイベント時のガズ管理に影響される可能性があります。";
		o[2660] = "Increase/decrease gas control (during roasting)";
		o[2661] = "ガスコントロールを上げる／下げる（ロースティン中）";
		o[2666] = "Modulation";
		o[2667] = "変調";
		o[2670] = "Storage format";
		o[2671] = "ストレージフォーマット";
		o[2674] = "Vortecs Pro PIDs";
		o[2675] = "Vortecs Pro PIDs";
		o[2676] = "Flick";
		o[2677] = "フリック";
		o[2678] = "Other temp.";
		o[2679] = "他の温度";
		o[2684] = "Minimum gas";
		o[2685] = "最小ガス";
		o[2694] = "Start weight";
		o[2695] = "開始時の重量";
		o[2700] = "Cmd+Click";
		o[2701] = "Cmd+クリック";
		o[2702] = "Roast technician";
		o[2703] = "焙煎技師";
		o[2704] = "Chart";
		o[2705] = "グラフ";
		o[2708] = "What's New?";
		o[2709] = "新機能情報";
		o[2720] = "Afterburner";
		o[2721] = "アフターバーナー";
		o[2726] = "Click the dots (...) for more options";
		o[2727] = "その他のオプションについてはドット（...）をクリック";
		o[2728] = "Inlet temp.";
		o[2729] = "インレット温度。";
		o[2730] = "Marked as reference on {0}";
		o[2731] = "{0}の基準としてマークする";
		o[2732] = "You don’t have a roast assigned as the reference for the selected profile.";
		o[2733] = "選択したプロファイルの参考になるローストが割り当てられていません。";
		o[2734] = "Ctrl+Click";
		o[2735] = "Ctrl+クリック";
		o[2742] = "Minimum drum speed";
		o[2743] = "最小ドラムスピード";
		o[2746] = "Decimal with 2 digits (32-bit)";
		o[2747] = "小数点以下 2 桁 (32 ビット)";
		o[2752] = "Language";
		o[2753] = "言語";
		o[2762] = "Appears ~3 minutes before first crack.";
		o[2763] = "１ハゼの3分前までに表示する";
		o[2764] = "Preferences";
		o[2765] = "環境設定";
		o[2766] = "Bühler PLC";
		o[2767] = "Bühler PLC";
		o[2776] = "Confirm end of roast";
		o[2777] = "確認決定して焙煎を終了";
		o[2778] = "Team members";
		o[2779] = "チームメンバー";
		o[2784] = "Show roast info";
		o[2785] = "焙煎情報を表示";
		o[2786] = "Slave Id exhaust temp.";
		o[2787] = "スレーブ Id 排気温度";
		o[2788] = "Goals";
		o[2789] = "ゴール";
		o[2794] = "Click anywhere on the chart to add a comment.";
		o[2795] = "コメントを追加するにはグラフのどこかをクリックしましょう.";
		o[2796] = "Increase your efficiency by learning new shortcuts:";
		o[2797] = "新しいショートカットを覚えて、効率を高めましょう：";
		o[2808] = "{0} selected";
		o[2809] = "{0}が選択されています";
		o[2810] = "Version outdated";
		o[2811] = "旧式バージョン";
		o[2814] = "Setting up the next roast (and its reference)";
		o[2815] = "次の焙煎（とその基準）の設定";
		o[2818] = "Start weight is larger than the machine's capacity!";
		o[2819] = "開始重量が機械のキャパシティーを超えています！";
		o[2820] = "Y-axis";
		o[2821] = "Y軸";
		o[2834] = "Units";
		o[2835] = "ユニット";
		o[2836] = "No sources connected";
		o[2837] = "ソースは接続されていません";
		o[2842] = "No comments to display";
		o[2843] = "表示するコメントがありません";
		o[2852] = "Lower fan speed limit";
		o[2853] = "ファンの下限速度";
		o[2854] = "Carmomaq PLC (over Network)";
		o[2855] = "Carmomaq PLC（ネットワーク経由）";
		o[2856] = "Sidebar";
		o[2857] = "サイドバー";
		o[2858] = "Reference roast:";
		o[2859] = "参考ロースト:";
		o[2860] = "Except Turning point, First/Second crack, Color change. The option cleans the chart as the roast progresses.";
		o[2861] = "ターニングポイント、１／２ハゼ、色の変化を除く。このオプションは焙煎が進むにつれグラフを消します。";
		o[2862] = "Synchronize";
		o[2863] = "同期する";
		o[2864] = "Show gas curve as comments when there are no more than {0}";
		o[2865] = "{0} 以上でない場合、コメントとしてガス曲線を表示";
		o[2870] = "Abort roasting and discard the current roast";
		o[2871] = "焙煎を中止し、現在の焙煎を破棄する";
		o[2874] = "At the top";
		o[2875] = "上部";
		o[2876] = "Zoom in/out roast chart";
		o[2877] = "焙煎グラフを拡大／縮小";
		o[2886] = "Shift+Up/Down";
		o[2887] = "Shift+Up/Down";
		o[2888] = "Bean";
		o[2889] = "豆";
		o[2906] = "Roast playerbar";
		o[2907] = "焙煎プレイヤーバー";
		o[2908] = "Env. temp.";
		o[2909] = "環境温度。";
		o[2912] = "Width";
		o[2913] = "幅";
		o[2918] =
		        "Do you edit your roasted batches while the next batch is in its drying phase? Is your screen rather small and in need of decluttering? Or do you work with two screens and want to keep some sidebars visible at all times?\n"+
		        "\n"+
		        "RI has you covered with another stop towards customization! Detach and reattach sidebars at any time.";
		o[2919] = "次のバッチが乾燥工程にある間に、焙煎されたバッチを編集しますか？あなたの画面はかなり小さくて整理整頓する必要がありますか？または2つの画面で作業していて、いくつかのサイドバーをいつも見えるようにしたいですか？\n"+
		                  "\n"+
		                  "RIはカスタマイズに向けさらに一歩進みました！サイドバーを取り外したり、再度追加したりすることができます。";
		o[2928] = "Mark now";
		o[2929] = "いますぐマーク";
		o[2932] =
		        "Download and install the temperature sensor driver for {0}:\n"+
		        "{1}";
		o[2933] =
		        "{0} のための温度センサーまたドライバーをダウンロードし、インストールします:\n"+
		        "{1}";
		o[2934] = "Mark on reference's temp.";
		o[2935] = "基準焙煎の温度にマークする。";
		o[2936] = "Production";
		o[2937] = "生産";
		o[2942] = "Add airflow comment";
		o[2943] = "空気の流れについてのコメントを追加";
		o[2944] = "Roasting";
		o[2945] = "焙煎中";
		o[2946] = "Error updating roast:";
		o[2947] = "ローストを更新中のエラー:";
		o[2952] = "Reference comments";
		o[2953] = "基準焙煎のコメント";
		o[2962] = "Upper drum speed limit";
		o[2963] = "ドラムの上限速度";
		o[2966] = "Working days";
		o[2967] = "営業日";
		o[2968] = "Error";
		o[2969] = "エラー";
		o[2974] = "Loring PLC";
		o[2975] = "Loring PLC";
		o[2976] = "Auto";
		o[2977] = "オート";
		o[2978] = "Bending RI to your needs: Reorder measurements";
		o[2979] = "RIをあなたの必要に合わせる：測定の並べ替え";
		o[2980] = "Maximum drum speed";
		o[2981] = "最大ドラムスピード";
		o[2982] = "One-off task";
		o[2983] = "1回限りのタスク";
		o[2984] = "Generic Modbus over Network (UDP)";
		o[2985] = "ジェネリックModbusネットワークによる(UDP)";
		o[2986] = "Lot not available";
		o[2987] = "利用不可能ロット";
		o[2988] = "Version";
		o[2989] = "バージョン";
		o[3004] = "Rate of Rise (RoR) settings";
		o[3005] = "温度上昇率(RoR) 設定";
		o[3006] = "Preview";
		o[3007] = "プレビュー";
		o[3008] = "Drum speed control";
		o[3009] = "ドラムスピードコントロール";
		o[3014] = "Please select a machine first!";
		o[3015] = "最初に機種を選択してください！";
		o[3020] = "Drum speed unit";
		o[3021] = "ドラムスピードユニット";
		o[3024] = "For RoR experts, a “raw” setting to work with very sensitive RoR curves.";
		o[3025] = "RoRの専門家用の非常にセンシティブなRoRカーブを処理するための「未処理」設定。";
		o[3032] = "End weight is greater than start weight!";
		o[3033] = "終了重量が開始重量を超えています！";
		o[3046] = "Parameters";
		o[3047] = "要素";
		o[3050] = "Replay";
		o[3051] = "リプレイ";
		o[3054] = "Find help on how to install the driver here: {0}";
		o[3055] = "ドライバーのインストール方法についてのヘルプはここです：{0}";
		o[3068] =
		        "We suggest using the recommended (standard) RoR curve setting. If you are experiencing too much interference/noise, check the link below for troubleshooting related issues, like isolating the probes. Otherwise, the “Noise smoothing” RoR setting can be used.";
		o[3069] = "お勧め（スタンダード）RoRカーブ設定の使用をお勧めします。電波障害/ノイズの混入が多すぎる場合は、プローブの分離などに関連する問題のトラブルシューティングについて、以下のリンクを確認してください。 それ以外の場合は、「ノイズ スムージング」RoR設定を使用できます。";
		o[3074] =
		        "Please note, all of your data is intact and will be instantly accessible once this issue is resolved. We value our relationship with you tremendously and apologize in advance for any interruption to your business activities.";
		o[3075] = "お客様のすべてのデータは損なわれていません、またこの問題が解決され次第、アクセスが可能になりますことをご了承ください。弊社はお客様との関係を大変重視しておりす。ご不便をおかけしたことを詫び申し上げます。";
		o[3076] = "Say goodbye to the old RI4 “Measurement values” window, where your curve values were displayed every 30 seconds.\n"+
		        "\n"+
		        "In RI5, the power is in your hands: get axis values of your chart by simply using mouse coordinates for insights on potential trajectories, while also discovering current curves values and deviations from those of your reference curve.";
		o[3077] = "従来のRI4の「測定値」ウィンドウに別れを告げましょう。これまでカーブの値は30秒ごとに表示されていました。\n"+
		                  "\n"+
		                  "RI5では、パワーはあなたの手のうちにあります。今後の軌道について正確に深く理解するため、単純にマウスの座標を使ってグラフの軸の値を取得できる一方、現在のカーブの値と基準カーブの値からのずれもわかります。";
		o[3078] = "Temp.";
		o[3079] = "温度";
		o[3080] =
		        "While diligent workflows may require one to have all pre-blend profiles defined in C-SAR, with specific ratios set for each of the green inventory components, they also require some degree of flexibility.\n"+
		        "\n"+
		        "In RI5, when using pre-blend profiles, the “Next roast” values will be pre-filled but users will be able to adjust them if necessary.";
		o[3081] = "入念なワークフローにはC-SARで定義され、各生豆在庫コンポーネントに特定の比率が設定されたプリブレンドプロファイルがすべて必要かもしれませんが、ある程度の柔軟性も必要です。\n"+
		                  "\n"+
		                  "RI5では、プリブレンドプロファイルを使用する際、「次の焙煎」の値が事前入力されますが、必要であればユーザーはこれを調整することができます。";
		table = o;
	}

	public static final java.lang.String[] get_msgid_plural_table () {
		return new java.lang.String[] { "{0} unsynchronized files are still waiting for upload!", "Every {0} roasts", "+{0} days",
				"Sources connected", "+{0} roasts" };
	}

	// Open addressing with double hashing over the key/value pairs of the table.
	public Object lookup (final java.lang.String key) {
		final int hash_val = key.hashCode() & 0x7fffffff;
		int idx = (hash_val % 1541) << 1;
		{
			final java.lang.Object found = table[idx];
			if (found == null) {
				return null;
			}
			if (key.equals(found)) {
				return table[idx + 1];
			}
		}
		final int incr = ((hash_val % 1539) + 1) << 1;
		for (;;) {
			idx += incr;
			if (idx >= 3082) {
				idx -= 3082;
			}
			final java.lang.Object found = table[idx];
			if (found == null) {
				return null;
			}
			if (key.equals(found)) {
				return (table[idx + 1]);
			}
		}
	}

	@Override
	public Object handleGetObject (final java.lang.String key) throws MissingResourceException {
		final java.lang.Object found = lookup(key);
		return (found instanceof java.lang.String[] ? ((java.lang.String[]) found)[0] : found);
	}

	@Override
	public java.util.Enumeration getKeys () {
		return new java.util.Enumeration() {
			private int idx = 0;
			{
				while (idx < 3082 && table[idx] == null) {
					idx += 2;
				}
			}

			@Override
			public boolean hasMoreElements () {
				return (idx < 3082);
			}

			@Override
			public java.lang.Object nextElement () {
				final java.lang.Object key = table[idx];
				do {
					idx += 2;
				} while (idx < 3082 && table[idx] == null);
				return key;
			}
		};
	}

	public static long pluralEval(long n) {
		return 0;
	}

	public java.util.ResourceBundle getParent() {
		return parent;
	}
}
