package ch.pala.resources.a0;

/**
 * A shop purchase by its game item id.
 */
public class InventoryItem {
    private final int itemId;

    public InventoryItem(int itemId) {
        this.itemId = itemId;
    }

    public int getItemId() {
        return itemId;
    }
}
