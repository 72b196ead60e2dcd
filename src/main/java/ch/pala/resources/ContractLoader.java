package ch.pala.resources;

/**
 * The player's contacts and contracts (contractsGetData.php): partner "n", item "i", amount "a", price "p".
 */
public class ContractLoader extends BaseLoader<BaseLoader.Row> {
    private static ContractLoader instance;

    private ContractLoader() {
        super("contractsGetData");
    }

    public static synchronized ContractLoader getInstance() {
        if (instance == null) instance = new ContractLoader();
        return instance;
    }

    public void load() {
        fetch(false, false, null);
    }
}
