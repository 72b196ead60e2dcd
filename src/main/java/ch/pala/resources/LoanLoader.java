/*
 * Fetches the loan rows through BaseLoader.fetch and sorts them in onRows. Rows with "o" equal to
 * 1 become the offer and all others the player's loan; when several rows share a kind, the last
 * one in reply order wins. loanEndTime copies the loan's end only when a loan is present, so a
 * reply without one keeps the earlier value. The setters let callers replace these between loads,
 * and reset clears them together with the rows.
 */
package ch.pala.resources;

import org.json.JSONObject;

/**
 * The player's loan and loan offer (loanGetData.php).
 */
public class LoanLoader extends BaseLoader<LoanLoader.Loan> {
    private static LoanLoader instance;
    private Loan loan;
    private Loan offer;
    private long loanEndTime;
    private boolean requestPending;

    private LoanLoader() {
        super("loanGetData");
    }

    public static synchronized LoanLoader getInstance() {
        if (instance == null) instance = new LoanLoader();
        return instance;
    }

    /**
     * A loan: amount "a", lender "lid", payback "pb", end "e" (unix s), state "st" (0 requested,
     * 1 running), offer "o" (1: an offer, not the player's loan).
     */
    public static class Loan extends Row {
        public Loan(JSONObject data) {
            super(data);
        }

        public long getAmount() {
            return data.optLong("a");
        }

        public long getLenderId() {
            return data.optLong("lid");
        }

        public void setLenderId(long id) {
            set("lid", id);
        }

        public long getPayback() {
            return data.optLong("pb");
        }

        public void setPayback(long payback) {
            set("pb", payback);
        }

        public long getEndTime() {
            return data.optLong("e");
        }

        public void setEndTime(long endTime) {
            set("e", endTime);
        }

        public boolean isOffer() {
            return data.optInt("o") == 1;
        }

        /** Running and not yet due. */
        public boolean isActive() {
            // "e" is in unix seconds, so it is scaled to milliseconds first, e.g. e = 1700000000
            // compares as 1700000000000 ms against the clock.
            return data.optInt("st") == 1 && getEndTime() * 1000 > System.currentTimeMillis();
        }

        /** The lender accepted: the loan runs from now. */
        public void commit() {
            set("st", 1);
        }
    }

    @Override
    protected Loan createRow(JSONObject json) {
        return new Loan(json);
    }

    @Override
    protected void onRows() {
        // Cleared before the loop so that a reply lacking an offer or a loan leaves null, not the
        // row from the previous load.
        loan = null;
        offer = null;
        for (Loan l : rows) {
            if (l.isOffer()) offer = l;
            else loan = l;
        }
        // With no loan row, loanEndTime is left as it was, not zeroed.
        if (loan != null) loanEndTime = loan.getEndTime();
    }

    public void load(boolean quiet) {
        // The reload flag is always false here, so the listeners always get onLoaded(false).
        fetch(false, quiet, null);
    }

    /** The player's loan (requested or running), or null. */
    public Loan getActiveLoan() {
        return loan;
    }

    public void setLoan(Loan loan) {
        this.loan = loan;
    }

    public Loan getOffer() {
        return offer;
    }

    public void setOffer(Loan offer) {
        this.offer = offer;
    }

    public long getLoanEndTime() {
        return loanEndTime;
    }

    public void setLoanEndTime(long loanEndTime) {
        this.loanEndTime = loanEndTime;
    }

    public boolean isRequestPending() {
        return requestPending;
    }

    public void setRequestPending(boolean requestPending) {
        this.requestPending = requestPending;
    }

    @Override
    public void reset() {
        // super.reset only empties the rows, and onRows does not run on reset, so the loan, offer
        // and end time kept from them are cleared here.
        super.reset();
        loan = null;
        offer = null;
        loanEndTime = 0;
        requestPending = false;
    }
}
