/*
 * Lists the loan loader's rows, showing each as either a loan or an offer with amount, payback and
 * end time.
 */
package ch.pala.resources.b0;

import java.util.ArrayList;
import java.util.List;

import ch.pala.resources.Colors;
import ch.pala.resources.Game;
import ch.pala.resources.LoanLoader;
import ch.pala.resources.R;
import ch.pala.resources.utilities.Utils;

/** The player's loan and loan offer. */
public class LoanFragment extends LoaderListFragment {
    public LoanFragment() {
        super("fragmentLoan");
    }

    @Override
    protected List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (LoanLoader.Loan l : Game.getGameData().getLoanLoader().getRows()) {
            // isOffer picks the string. Amount and payback both get the credit prefix, and the end
            // time goes through time(), so it is read as unix seconds.
            rows.add(getString(l.isOffer() ? R.string.fragment_kreditangebot : R.string.fragment_kredit,
                    Colors.creditPrefix + Utils.formatNumber(l.getAmount()), Colors.creditPrefix + Utils.formatNumber(l.getPayback()),
                    time(l.getEndTime())));
        }
        return rows;
    }
}
