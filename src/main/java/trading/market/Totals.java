/*
 * Accumulates six running counts and volumes, all starting at 0. Each add method adds its argument
 * to one field and treats a null field as 0, and a null argument fails when it is unboxed.
 */
package trading.market;

public class Totals {

    private Long sellVolume = 0L;
    private Long buyVolume = 0L;
    private Long openCount = 0L;
    private Long closeCount = 0L;
    private Long highCount = 0L;
    private Long lowCount = 0L;

    public Totals() {
    }

    public Long getHighCount() {
        return highCount;
    }

    public Long getLowCount() {
        return lowCount;
    }

    public Long getOpenCount() {
        return openCount;
    }

    public Long getCloseCount() {
        return closeCount;
    }

    public Long getSellVolume() {
        return sellVolume;
    }

    public Long getBuyVolume() {
        return buyVolume;
    }

    /**
     * For example, a highCount of 3 followed by addHighCount(2) gives 5. With no setters, these
     * fields change only through the add methods.
     */
    public void addHighCount(Long count) {
        if (highCount == null) {
            highCount = 0L;
        }
        highCount = highCount + count;
    }

    public void addLowCount(Long count) {
        if (lowCount == null) {
            lowCount = 0L;
        }
        lowCount = lowCount + count;
    }

    public void addOpenCount(Long openCount) {
        if (this.openCount == null) {
            this.openCount = 0L;
        }
        this.openCount = this.openCount + openCount;
    }

    public void addCloseCount(Long closeCount) {
        if (this.closeCount == null) {
            this.closeCount = 0L;
        }
        this.closeCount = this.closeCount + closeCount;
    }

    public void addSellVolume(Long sellVolume) {
        if (this.sellVolume == null) {
            this.sellVolume = 0L;
        }
        this.sellVolume = this.sellVolume + sellVolume;
    }

    public void addBuyVolume(Long buyVolume) {
        if (this.buyVolume == null) {
            this.buyVolume = 0L;
        }
        this.buyVolume = this.buyVolume + buyVolume;
    }
}
