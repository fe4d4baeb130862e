/*
 * Japanese message catalog held as a ResourceBundle over one flat hash table of 5266 slots, where
 * each English message id sits at an even index and its translation in the slot after it. Static
 * setup fills the slots, lookup finds an id by double hashing, and handleGetObject and getKeys
 * serve ResourceBundle requests from the same table. Translations for ids with plural forms are
 * stored as String arrays, and pluralEval picks which form a count uses.
 */
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages_ja extends ResourceBundle {
	
	/**
	 * Shared by lookup and getKeys; its length must be 5266, because lookup and getKeys wrap and
	 * stop at that bound.
	 */
	private static final Object table[];
	/**
	 * Each pair is written at the slot where lookup's probe sequence lands for that key, with the
	 * value at key index + 1. Moving an entry to any other index makes it unreachable.
	 */
	static void clinit_part_1(Object[] table_) {
		table_[5074] = "Green lot(s)";
		table_[5075] = "生豆ロット";
		table_[5078] = "Version outdated";
		table_[5079] = "バージョンが古くなっています";
		table_[5080] = "Transducer 11 wc (IR series on LP gas)";
		table_[5081] = "変換器 11 水柱インチ (IR シリーズ、LP ガス)";
		table_[5082] = "Decimal with 2 digits (16-bit)";
		table_[5083] = "小数点以下 2 桁の小数 (16 ビット)";
		table_[5086] = "Reset productivity hints";
		table_[5087] = "生産のヒントをリセットする";
		table_[5088] = "Value must not be null or blank, and must be between {0} and {1} characters long";
		table_[5089] = "値はnullまたは空欄にせず、{0}～{1}文字で入力してください";
		table_[5090] = "Stop roasting (twice to confirm)";
		table_[5091] = "焙煎を停止する (2 回確認)";
		table_[5096] = "Second crack";
		table_[5097] = "2 ハゼ";
		table_[5098] = "Colortrack Real-time Laser";
		table_[5099] = "Colortrack Real-time Laser";
		table_[5104] = "From";
		table_[5105] = "元";
		table_[5106] = "Restart tour";
		table_[5107] = "ツアーを再開";
		table_[5108] = "Ready for timely and clear system notifications?";
		table_[5109] = "タイムリーで明瞭なシステム通知の準備はできていますか？";
		table_[5126] = "Mark pending or overdue tasks as Done or Won’t Do, depending on whether they can be completed. Add extra context using the 'Mark with a comment' option, if needed.";
		table_[5127] = "保留中または期限切れのタスクを、完了できる場合は「完了」、できない場合は「実行しない」としてマークします。必要に応じて「コメント付きでマークする」オプションを使用して別のコンテキストを追加してください。";
		table_[5128] = "No JSON file was found to start demo mode, so the application is now closed. Please add the missing file to the following folder and restart the application:\n\n{0}";
		table_[5129] = "デモモードを開始するための JSON ファイルが見つからなかったため、アプリケーションを終了しました。以下のフォルダに不足しているファイルを追加し、アプリケーションを再起動してください。\n\n{0}";
		table_[5132] = "Production";
		table_[5133] = "生産";
		table_[5146] = "To blend";
		table_[5147] = "ブレンド予定";
		table_[5148] = "Manage";
		table_[5149] = "管理する";
		table_[5150] = "Switch controls are the newest addition to Roasting Intelligence, letting you switch machine functions on or off—without standing at the machine.\n\nAvailability depends on your machine’s manufacturer, but we’ll continue expanding support with future integrations.";
		table_[5151] = "スイッチ制御は Roasting Intelligence の最新の追加機能であり、焙煎機を操作しなくても焙煎機の機能のオン/オフを切り替えることができます。\n\n利用可能性は焙煎機のメーカーによって異なりますが、今後の統合によりサポート範囲を拡大していく予定です。";
		table_[5154] = "Latest version installed";
		table_[5155] = "最新バージョンがインストールされました";
		table_[5160] = "At the bottom";
		table_[5161] = "下部";
		table_[5162] = "Garanti PIDs";
		table_[5163] = "Garanti PIDs";
		table_[5164] = "Increase/decrease slider values";
		table_[5165] = "スライダーの値を上げる／下げる";
		table_[5166] = "Auto-start roast when hopper is opened and stop when emission door is opened.";
		table_[5167] = "ホッパーが開くと焙煎が自動開始され、排出ドアが開くと停止します。";
		table_[5172] = "Collapse";
		table_[5173] = "縮小";
		table_[5176] = "Ambient temp.";
		table_[5177] = "周囲の気温";
		table_[5178] = "Curve";
		table_[5179] = "カーブ";
		table_[5186] = "Yocto-Thermocouple";
		table_[5187] = "Yocto-Thermocouple";
		table_[5188] = "Resolve";
		table_[5189] = "解決する";
		table_[5194] = "Color change";
		table_[5195] = "カラーチェンジ";
		table_[5196] = "{0}: Version {1} (< {2}) not supported!";
		table_[5197] = "{0}：バージョン{1}（<{2}）はサポートされていません！";
		table_[5206] = "Preview";
		table_[5207] = "プレビュー";
		table_[5208] = "Kraffe PLC";
		table_[5209] = "Kraffe PLC";
		table_[5212] = "Expand";
		table_[5213] = "展開";
		table_[5224] = "MANUAL BLEND";
		table_[5225] = "手動ブレンド";
		table_[5232] = "Kapok PIDs";
		table_[5233] = "Kapok PIDs";
		table_[5242] = "Yearly";
		table_[5243] = "毎年";
		table_[5244] = "QR-Code";
		table_[5245] = "QRコード";
		table_[5250] = "Phidgets 4-20 mA Adapter";
		table_[5251] = "Phidgets 4〜20mA アダプター";
		table_[5254] = "Error starting application";
		table_[5255] = "アプリケーションの起動中にエラーが発生しました";
		table_[5258] = "Reference parameters are only shown if the selected profile has a reference and there is a value for the parameter.";
		table_[5259] = "基準パラメーターは、選択したプロファイルに基準となる抽出が設定されており、そのパラメーターに対応する値が存在する場合にのみ表示されます。";
		table_[5262] = "Error updating roast: {0}";
		table_[5263] = "焙煎の更新中にエラーが発生しました：{0}";
	}

	/**
	 * A new array is built on each call, so changes the caller makes to it do not persist.
	 */
	public static final String[] get_msgid_plural_table() {
		return new String[]{"goals","{0} unsynchronized files are still waiting for upload!","+{0} roasts","batches","Connectors not operational","{0,number,#0} tasks selected","blends","Every {0} roasts","Connectors operational","{0} measurements using this connector will be disconnected.","+{0} days"
		};
	}

	/* Open-addressing lookup with double hashing; keys sit at even indices, values right after them */
	public Object lookup(String msgid) {
		// The mask clears the sign bit so the remainder is never negative. The shift turns a
		// bucket number from 0 to 2632 into an even key slot. For example, a hashCode of 5300
		// gives 5300 % 2633 = 34, so the start index is 68.
		int idx = (0x7FFFFFFF & msgid.hashCode()) % 2633 << 1;
		Object found = table[idx];
		if (found == null) return null;
		if (msgid.equals(found)) return table[idx + 1];
		// The step is always even and between 2 and 5262, so the probe stays on key slots. Because
		// 2633 is prime and the step covers 1 to 2631 buckets, the probe can reach every bucket. A
		// hashCode of 5300 gives (38 + 1) << 1 = 78, so the next probe is at 146.
		int incr = ((0x7FFFFFFF & msgid.hashCode()) % 2631 + 1) << 1;
		while (true) {
			idx += incr;
			// Wraps around the table. For example, 5250 + 78 = 5328 becomes 62.
			if (idx >= 5266) idx -= 5266;
			found = table[idx];
			// An empty key slot ends the search, so an id that is absent returns null.
			if (found == null) return null;
			if (msgid.equals(found)) return table[idx + 1];
		}
	}

	/* Overrides ResourceBundle */
	public Object handleGetObject(String msgid) throws MissingResourceException {
		Object found = lookup(msgid);
		// Callers of the plain ResourceBundle API get only the first form of a plural entry.
		return found instanceof String[] ? ((String[]) found)[0] : found;
	}

	/* Overrides ResourceBundle */
	public Enumeration getKeys() {
		return
			new Enumeration() {
				private int idx = 0;
				{
					while (idx < 5266 && table[idx] == null) idx += 2;
				}
				public boolean hasMoreElements() { return idx < 5266; }
				// Returns the current key, then skips ahead over empty even slots to the next key.
				public Object nextElement() { Object key = table[idx]; do idx += 2; while (idx < 5266 && table[idx] == null); return key; }
			};
	}

	public static long pluralEval(long n) {
		// Every count maps to plural form index 0.
		return 0;
	}

	/* Accessing parent bundle */
	public ResourceBundle getParent() {
		// Exposes ResourceBundle's protected parent, which getObject consults when handleGetObject
		// returns null.
		return parent;
	}
}
