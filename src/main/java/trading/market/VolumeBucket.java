/*
 * One volume bucket whose counters and ratios default to 0, ordered by total. addVolume
 * accumulates into volume and treats null as 0, but compareTo reads total, so adding volume does
 * not change the order.
 */
package trading.market;

public class VolumeBucket implements Comparable {

    private Integer index;
    private Long volume = 0L;
    private Long total = 0L;
    private Long peak = 0L;

    private Double minRatio = 0D;
    private Double maxRatio = 0D;
    private Double avgRatio = 0D;
    private Double lastRatio = 0D;
    private Double finalRatio = 0D;

    public Long getTotal() {
        return total;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public void addVolume(Long value) {
        if (volume == null) {
            volume = 0L;
        }
        volume = volume + value;
    }

    @Override
    public int compareTo(Object obj) {
        return this.getTotal().compareTo(((VolumeBucket) obj).getTotal());
    }
}
