/*
 * Supplies Russian translations of English UI messages as a ResourceBundle whose entries live in a
 * static array addressed over 5266 slots, with the English key at an even index and the Russian
 * text right after it. clinit_part_1 writes a block of those pairs at fixed positions, and lookup
 * finds a key by double hashing over the same slot layout, so the stored positions and the probe
 * formula must agree. handleGetObject serves single lookups through lookup, getKeys walks the
 * array in slot order, and pluralEval maps a count to a plural-form index.
 */
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages_ru extends ResourceBundle {
  /**
   * Builds a fresh array on each call, so changes by one caller never reach another; the entries
   * are English message keys, several of which carry a {0} count placeholder.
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
      "+{0} days",
    };
  }

  // Open-addressed hash table of alternating key/value slots.
  private static final Object[] table;

  /**
   * Each English key goes at an even index and its Russian text at the next odd index. A key must
   * sit where lookup's probe sequence for its hash arrives before reaching any null slot, or it
   * can never be found; skipped indices such as 5076 and 5077 stay null and end probe chains.
   */
  static void clinit_part_1(Object[] t) {
    t[5072] = "Fully operational";
    t[5073] = "Полностью в рабочем состоянии";
    t[5074] = "Green lot(s)";
    t[5075] = "Лот(-ы) зеленого кофе";
    t[5078] = "Version outdated";
    t[5079] = "Версия устарела";
    t[5080] = "Transducer 11 wc (IR series on LP gas)";
    t[5081] = "Преобразователь 11 wc (серия IR на СН газе)";
    t[5082] = "Decimal with 2 digits (16-bit)";
    t[5083] = "Десятичное число с 2 знаками после запятой (16 бит)";
    t[5086] = "Reset productivity hints";
    t[5087] = "Сбросить советы по продуктивности";
    t[5088] =
      "Value must not be null or blank, and must be between "
        + "{0} and {1} characters long";
    t[5089] =
      "Значение не должно быть пустым или неопределенным, а его"
        + " длина должна составлять от {0} до {1} символов";
    t[5090] = "Stop roasting (twice to confirm)";
    t[5091] = "Остановить обжарку (подтверждается дважды)";
    t[5096] = "Second crack";
    t[5097] = "Второй треск";
    t[5098] = "Colortrack Real-time Laser";
    t[5099] = "Лазер Colortrack Real-time";
    t[5104] = "From";
    t[5105] = "С";
    t[5106] = "Restart tour";
    t[5107] = "Перезапустить тур";
    t[5108] = "Ready for timely and clear system notifications?";
    t[5109] = "Системные уведомления с точностью в сроках и формулировках.";
    t[5126] =
      "Mark pending or overdue tasks as Done or Won\u2019t Do, "
        + "depending on whether they can be completed. "
        + "Add extra context using the 'Mark with a comment' "
        + "option, if needed.";
    t[5127] =
      "Отмечайте ожидающие или просроченные задачи как "
        + "«Выполнено» или «Не будет выполнено» в зависимости от "
        + "возможности их завершения. "
        + "При необходимости укажите дополнительный контекст "
        + "с помощью функции «Отметить с комментарием».";
    t[5128] =
      "No JSON file was found to start demo mode,"
        + " so the application is now closed. "
        + "Please add the missing file to the following folder "
        + "and restart the application:\n"
        + "\n"
        + "{0}";
    t[5129] =
      "JSON-файл для запуска демонстрационного режима не найден,"
        + " поэтому приложение закрыто. "
        + "Добавьте недостающий файл в следующую папку и перезапустите"
        + " приложение:\n"
        + "\n"
        + "{0}";
    t[5132] = "Production";
    t[5133] = "Производство";
    t[5146] = "To blend";
    t[5147] = "Для смешивания";
    t[5148] = "Manage";
    t[5149] = "Управление";
    t[5150] =
      "Switch controls are the newest addition to Roasting Intelligence,"
        + " letting you switch machine functions on or off—without "
        + "standing at the machine.\n"
        + "\n"
        + "Availability depends on your machine’s manufacturer, but we’ll"
        + " continue expanding support with future integrations.";
    t[5151] =
      "Переключатели — это новое дополнение в Roasting Intelligence, с"
        + " помощью которого вы можете дистанционно включать и выключать"
        + " функции машины.\n"
        + "\n"
        + "Наличие дополнения зависит от производителя вашей машины, но мы"
        + " будем расширять доступность этой опции в будущих интеграциях.";
    t[5154] = "Latest version installed";
    t[5155] = "Установлена последняя версия";
    t[5160] = "At the bottom";
    t[5161] = "Внизу";
    t[5162] = "Garanti PIDs";
    t[5163] = "ПИД Garanti";
    t[5164] = "Increase/decrease slider values";
    t[5165] = "Увеличить/уменьшить значения ползунка";
    t[5166] =
      "Auto-start roast when hopper is opened and stop when emission"
        + " door is opened.";
    t[5167] =
      "Автозапуск обжарки при открытии загрузочной воронки и прекращение"
        + " обжарки при открытии дверцы барабана.";
    t[5172] = "Collapse";
    t[5173] = "Свернуть";
    t[5176] = "Ambient temp.";
    t[5177] = "Темп. окружающего воздуха";
    t[5178] = "Curve";
    t[5179] = "Кривая";
    t[5186] = "Yocto-Thermocouple";
    t[5187] = "Термопара Yocto-Thermocouple";
    t[5188] = "Resolve";
    t[5189] = "Разрешить";
    t[5194] = "Color change";
    t[5195] = "Изменение цвета";
    t[5196] = "{0}: Version {1} (< {2}) not supported!";
    t[5197] = "{0}: Версия {1} (< {2}) не поддерживается!";
    t[5206] = "Preview";
    t[5207] = "Предварительный просмотр";
    t[5208] = "Kraffe PLC";
    t[5209] = "ПЛК Kraffe";
    t[5212] = "Expand";
    t[5213] = "Развернуть";
    t[5224] = "MANUAL BLEND";
    t[5225] = "СМЕШИВАНИЕ ВРУЧНУЮ";
    t[5232] = "Kapok PIDs";
    t[5233] = "ПИД Kapok";
    t[5242] = "Yearly";
    t[5243] = "Ежегодно";
    t[5244] = "QR-Code";
    t[5245] = "QR-код";
    t[5250] = "Phidgets 4-20 mA Adapter";
    t[5251] = "Адаптер Phidgets 4-20 мА";
    t[5254] = "Error starting application";
    t[5255] = "Ошибка запуска приложения";
    t[5258] =
      "Reference parameters are only shown if the selected profile has a"
        + " reference and there is a value for the parameter.";
    t[5259] =
      "Параметры эталона отображаются только в том случае,"
        + " если у выбранного профиля есть эталон и для параметра"
        + " задано значение.";
    t[5262] = "Error updating roast: {0}";
    t[5263] = "Ошибка при обновлении обжарки: {0}";
  }

  /**
   * Returns the value stored after the key, or null when the probe reaches an empty key slot
   * first; a null key throws NullPointerException from hashCode.
   */
  public Object lookup(String key) {
    int hashVal = key.hashCode();
    // The remainder is taken before the shift, since % binds tighter than <<, giving an even key
    // index from 0 to 5264; masking the sign bit keeps negative hash codes non-negative. For a
    // hash of 5000: 5000 % 2633 = 2367, shifted to 4734.
    int idx = (hashVal & 0x7fffffff) % 2633 << 1;
    Object found = table[idx];
    if (found == null) {
      return null;
    }
    if (key.equals(found)) {
      return table[idx + 1];
    }
    // Double hashing: step by a second hash until the key or an empty slot is found.
    int incr = ((hashVal & 0x7fffffff) % 2631 + 1) << 1;
    for (; ; ) {
      idx += incr;
      // idx is below 5266 and the step is at most 5262, so one subtraction brings it back in
      // range: 4734 + 4740 = 9474 becomes 4208.
      if (idx >= 5266) {
        idx -= 5266;
      }
      found = table[idx];
      // An empty key slot ends the chain, so the key is reported missing.
      if (found == null) {
        return null;
      }
      if (key.equals(found)) {
        return table[idx + 1];
      }
    }
  }

  /**
   * By the ResourceBundle contract, a null return lets getObject try the parent bundle and throw
   * MissingResourceException if no bundle has the key. A String[] value holds plural forms, and
   * only its first element is returned here.
   */
  public Object handleGetObject(String key) throws MissingResourceException {
    Object found = lookup(key);
    if (found instanceof String[]) {
      return ((String[]) found)[0];
    } else {
      return found;
    }
  }

  /**
   * Lists only this bundle's keys, not the parent's, in slot order rather than sorted or insertion
   * order.
   */
  public Enumeration getKeys() {
    return new Enumeration() {
      private int idx = 0;

      {
        // Moves idx to the first filled key slot; if there is none it stops at 5266 and
        // hasMoreElements is false at once.
        while (idx < 5266 && table[idx] == null) {
          idx += 2;
        }
      }

      public boolean hasMoreElements() {
        return (idx < 5266);
      }

      public Object nextElement() {
        Object key = table[idx];
        // Returns the current key and skips past empty slots, so idx always rests on a key or at
        // 5266.
        do idx += 2;
        while (idx < 5266 && table[idx] == null);
        return key;
      }
    };
  }

  /**
   * Chooses a plural-form index from the last digit and the last two digits of n. For non-negative
   * counts, 1 and 21 give 0; 2, 3 and 24 give 1; 5, 11, 12 and 100 give 2. For n = 11, the first
   * test fails on n % 100 = 11, the second on n % 10 = 1 and the third on n % 100 = 11, so the
   * result is 2.
   */
  public static long pluralEval(long n) {
    return (n % 10 == 1 && n % 100 != 11
        ? 0
        : ((n % 10 >= 2 && n % 10 <= 4) && (n % 100 < 12 || n % 100 > 14)
            ? 1
            : (n % 10 != 0 && (n % 10 < 5 || n % 10 > 9))
                && (n % 100 < 11 || n % 100 > 14)
                ? 3
                : 2));
  }

  /**
   * Exposes the inherited parent field, the bundle set through setParent that getObject falls back
   * to for missing keys.
   */
  public ResourceBundle getParent() {
    return parent;
  }
}
