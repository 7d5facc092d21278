/*
 * Read-only agreement period that holds an end date as text, an end as a nullable Long, and a
 * fixed-term flag.
 */
package privirel.ng.mediamorph.data;

public class AgreementPeriod {
    private String endDate;
    private Long ends;
    private boolean fixed;

    public String getEndDate() {
        return this.endDate;
    }

    public Long getEnds() {
        return this.ends;
    }

    public boolean isFixed() {
        return this.fixed;
    }
}
