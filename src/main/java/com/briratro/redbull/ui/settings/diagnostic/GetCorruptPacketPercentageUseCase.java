/*
 * Computes corrupt-packet figures from the good and corrupt counters read through UIUtils, for the
 * diagnostic screen and for a session log line. The corrupt count is lowered by one when it is
 * positive, and the percentage compares that lowered count with good plus lowered corrupt.
 */
package com.briratro.redbull.ui.settings.diagnostic;

import com.briratro.redbull.RedbullApplication;
import com.briratro.redbull.logging.FMLogger;
import com.briratro.redbull.utilities.UIUtils;

public class GetCorruptPacketPercentageUseCase
{
  public static float getPercentage()
  {
    int goodPacketCount =
      UIUtils.getGoodPacketCount(RedbullApplication.getAppContext());
    int corruptPacketCount = getCorruptCount();
    return calculatePercentage(goodPacketCount, corruptPacketCount);
  }

  private static float calculatePercentage(int goodPacketCount, int corruptPacketCount)
  {
    // A zero total returns 0 instead of dividing by zero.
    if(goodPacketCount + corruptPacketCount <= 0)
    {
      return 0;
    }
    // Float arithmetic keeps the fraction: 3 corrupt and 97 good give 300 / 100 = 3.0, and 1
    // corrupt and 2 good give 33.33.
    return ((corruptPacketCount * 100f) / (goodPacketCount + corruptPacketCount));
  }

  public static int getCorruptCount()
  {
    int corruptPacketCount =
      UIUtils.getCorruptPacketCount(RedbullApplication.getAppContext());

    // If the count is more than 0, subtract 1 from the count.
    if(corruptPacketCount > 0)
    {
      // For example, a stored 5 reports 4, while a stored 0 is left alone, so the result never
      // goes below 0.
      corruptPacketCount = corruptPacketCount - 1;
    }
    return corruptPacketCount;
  }

  public static void logCorruptPacketInfo(FMLogger logger)
  {
    // getPercentage reads the counters again and applies the same one-lower adjustment to the
    // corrupt count.
    int corruptPacketCount = getCorruptCount();
    logger.info("Session Info for last Vehicle Connection: Corrupt Packets: " +
            corruptPacketCount + " :: " +
            "Corrupt Packet Percentage: " + getPercentage());
  }
}
