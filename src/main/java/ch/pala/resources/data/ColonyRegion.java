/*
 * Holds mutable totals of storage and production for one region. The id is fixed at construction.
 * Both sums start at 0 and are only set from outside; nothing here adds to them.
 */
package ch.pala.resources.data;

/**
 * The totals of the player's facilities in one region.
 */
public class ColonyRegion {
    private final int id;
    private double storage;
    private double production;

    public ColonyRegion(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public double getStorage() {
        return storage;
    }

    public void setStorage(double storage) {
        this.storage = storage;
    }

    public double getProduction() {
        return production;
    }

    public void setProduction(double production) {
        this.production = production;
    }
}
