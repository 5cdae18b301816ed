package unnamed;

/**
 * Runs postStatisticInfo off the calling thread; started by startStatisticsThread.
 */
final class PostStatisticsThread extends Thread {

    @Override
    public final void run() {
        HpnsStatistics.postStatisticInfo();
    }
}
