/*
 * Defines recurrence spans with persisted codes: 1 to 12 for months, 21 to 24 for weeks and 0 for
 * Unknown. The class converts between three forms: the stored code, a list position from 0 to 15,
 * and a localized label. fromCode uses a SparseArray filled at class load. getIndex, fromIndex and
 * getAllLabels share one ordering, with the four week spans first and then the twelve month spans.
 * In the index and label paths, a null or Unknown interval is treated as one month.
 */
package com.lantenex.MoneyControl.Common.Model.enums;

import android.content.Context;
import android.util.SparseArray;

import com.lantenex.MoneyControl.R;

public enum RecurrenceInterval
{
  /**
   * Unknown has no list position and no label of its own; fromCode returns it for unrecognized
   * codes.
   */
  Unknown(0),

  OneMonth(1),
  TwoMonth(2),
  ThreeMonth(3),
  FourMonth(4),
  FiveMonth(5),
  SixMonth(6),
  SevenMonth(7),
  EightMonth(8),
  NineMonth(9),
  TenMonth(10),
  ElevenMonth(11),
  TwelveMonth(12),
  /**
   * Week codes start at 21, so they never collide with the month codes 1 to 12; subtracting 20
   * gives the week count, for example 23 gives 3.
   */
  OneWeek(21),
  TwoWeek(22),
  ThreeWeek(23),
  FourWeek(24);

  /**
   * Keyed by code and filled once in the static block; each code must be unique, because a
   * duplicate would overwrite the earlier entry.
   */
  private static final SparseArray<RecurrenceInterval> lookup = new SparseArray<RecurrenceInterval>();

  static {
    for (RecurrenceInterval i : RecurrenceInterval.values()) {
      lookup.put(i.getCode(), i);
    }
  }

  private int code;

  private RecurrenceInterval(int code) {
    this.code = code;
  }

  public int getCode() {
    return code;
  }

  /**
   * Returns the position in the 16-entry list shared with fromIndex and getAllLabels, for example
   * ThreeWeek gives 2 and SixMonth gives 9; adding a constant means updating all three together.
   */
  public static int getIndex(RecurrenceInterval interval) {
    if (interval == null) {
      interval = RecurrenceInterval.OneMonth;
    }
    int count;
    switch (interval) {
      case OneWeek:
        count = 0;
        break;
      case TwoWeek:
        count = 1;
        break;
      case ThreeWeek:
        count = 2;
        break;
      case FourWeek:
        count = 3;
        break;
      case OneMonth:
        count = 4;
        break;
      case TwoMonth:
        count = 5;
        break;
      case ThreeMonth:
        count = 6;
        break;
      case FourMonth:
        count = 7;
        break;
      case FiveMonth:
        count = 8;
        break;
      case SixMonth:
        count = 9;
        break;
      case SevenMonth:
        count = 10;
        break;
      case EightMonth:
        count = 11;
        break;
      case NineMonth:
        count = 12;
        break;
      case TenMonth:
        count = 13;
        break;
      case ElevenMonth:
        count = 14;
        break;
      case TwelveMonth:
        count = 15;
        break;
      // Only Unknown reaches this branch, because every other constant has a case; it shares slot
      // 4 with OneMonth, so fromIndex(getIndex(Unknown)) returns OneMonth.
      default:
        count = 4;
    }

    return count;
  }

  /**
   * For example, 22 gives TwoWeek, while 13 or 20 match nothing and give Unknown, never null.
   */
  public static RecurrenceInterval fromCode(int i) {
    RecurrenceInterval r = lookup.get(i);

    if (r == null) {
      r = RecurrenceInterval.Unknown;
    }

    return r;
  }

  /**
   * ctx must be non-null. Multi-unit spans pass their count as an int into the format string, so
   * TwoMonth fills LOC_Common_EveryXMonth with 2, using the default locale for formatting.
   */
  public static String getLabel(RecurrenceInterval interval, Context ctx) {
    if (interval == null) {
      interval = RecurrenceInterval.OneMonth;
    }
    String result;
    switch (interval) {
      case OneWeek:
        result = ctx.getString(R.string.LOC_Common_EveryWeek);
        break;
      case TwoWeek:
        result = String.format(ctx.getString(R.string.LOC_Common_EveryXWeeks), 2);
        break;
      case ThreeWeek:
        result = String.format(ctx.getString(R.string.LOC_Common_EveryXWeeks), 3);
        break;
      case FourWeek:
        result = String.format(ctx.getString(R.string.LOC_Common_EveryXWeeks), 4);
        break;
      case OneMonth:
        result = ctx.getString(R.string.LOC_Common_EveryMonth);
        break;
      case TwoMonth:
        result = String.format(ctx.getString(R.string.LOC_Common_EveryXMonth), 2);
        break;
      case ThreeMonth:
        result = String.format(ctx.getString(R.string.LOC_Common_EveryXMonth), 3);
        break;
      case FourMonth:
        result = String.format(ctx.getString(R.string.LOC_Common_EveryXMonth), 4);
        break;
      case FiveMonth:
        result = String.format(ctx.getString(R.string.LOC_Common_EveryXMonth), 5);
        break;
      case SixMonth:
        result = String.format(ctx.getString(R.string.LOC_Common_EveryXMonth), 6);
        break;
      case SevenMonth:
        result = String.format(ctx.getString(R.string.LOC_Common_EveryXMonth), 7);
        break;
      case EightMonth:
        result = String.format(ctx.getString(R.string.LOC_Common_EveryXMonth), 8);
        break;
      case NineMonth:
        result = String.format(ctx.getString(R.string.LOC_Common_EveryXMonth), 9);
        break;
      case TenMonth:
        result = String.format(ctx.getString(R.string.LOC_Common_EveryXMonth), 10);
        break;
      case ElevenMonth:
        result = String.format(ctx.getString(R.string.LOC_Common_EveryXMonth), 11);
        break;
      case TwelveMonth:
        result = String.format(ctx.getString(R.string.LOC_Common_EveryXMonth), 12);
        break;
      default:
        result = ctx.getString(R.string.LOC_Common_EveryMonth);
    }

    return result;
  }

  /**
   * The order must match getIndex and fromIndex: entry i is the label for fromIndex(i), so entry 5
   * is the two-month text; resources are read again on each call.
   */
  public static String [] getAllLabels(Context ctx) {
    return new String[] {
            ctx.getString(R.string.LOC_Common_EveryWeek),
            String.format(ctx.getString(R.string.LOC_Common_EveryXWeeks), 2),
            String.format(ctx.getString(R.string.LOC_Common_EveryXWeeks), 3),
            String.format(ctx.getString(R.string.LOC_Common_EveryXWeeks), 4),
            ctx.getString(R.string.LOC_Common_EveryMonth),
            String.format(ctx.getString(R.string.LOC_Common_EveryXMonth), 2),
            String.format(ctx.getString(R.string.LOC_Common_EveryXMonth), 3),
            String.format(ctx.getString(R.string.LOC_Common_EveryXMonth), 4),
            String.format(ctx.getString(R.string.LOC_Common_EveryXMonth), 5),
            String.format(ctx.getString(R.string.LOC_Common_EveryXMonth), 6),
            String.format(ctx.getString(R.string.LOC_Common_EveryXMonth), 7),
            String.format(ctx.getString(R.string.LOC_Common_EveryXMonth), 8),
            String.format(ctx.getString(R.string.LOC_Common_EveryXMonth), 9),
            String.format(ctx.getString(R.string.LOC_Common_EveryXMonth), 10),
            String.format(ctx.getString(R.string.LOC_Common_EveryXMonth), 11),
            String.format(ctx.getString(R.string.LOC_Common_EveryXMonth), 12)
    };
  }

  /**
   * This is the inverse of getIndex for 0 to 15; any other index, such as -1 or 16, gives
   * OneMonth.
   */
  public static RecurrenceInterval fromIndex(int index) {
    RecurrenceInterval result;
    switch (index) {
      case 0:
        result = RecurrenceInterval.OneWeek;
        break;
      case 1:
        result = RecurrenceInterval.TwoWeek;
        break;
      case 2:
        result = RecurrenceInterval.ThreeWeek;
        break;
      case 3:
        result = RecurrenceInterval.FourWeek;
        break;
      case 4:
        result = RecurrenceInterval.OneMonth;
        break;
      case 5:
        result = RecurrenceInterval.TwoMonth;
        break;
      case 6:
        result = RecurrenceInterval.ThreeMonth;
        break;
      case 7:
        result = RecurrenceInterval.FourMonth;
        break;
      case 8:
        result = RecurrenceInterval.FiveMonth;
        break;
      case 9:
        result = RecurrenceInterval.SixMonth;
        break;
      case 10:
        result = RecurrenceInterval.SevenMonth;
        break;
      case 11:
        result = RecurrenceInterval.EightMonth;
        break;
      case 12:
        result = RecurrenceInterval.NineMonth;
        break;
      case 13:
        result = RecurrenceInterval.TenMonth;
        break;
      case 14:
        result = RecurrenceInterval.ElevenMonth;
        break;
      case 15:
        result = RecurrenceInterval.TwelveMonth;
        break;
      default:
        result = RecurrenceInterval.OneMonth;
    }
    return result;
  }
}
