/*
 * Bundle of four resource ids that ApiHolder reads: the default environment id string, the
 * environment id array, and the parallel name and value arrays.
 */
package app.net;

public class EnvResourceIds {
    private int defaultEnvRes;
    private int envIdsRes;
    private int namesRes;
    private int valuesRes;


    private EnvResourceIds(int defaultEnvRes, int envIdsRes, int namesRes, int valuesRes) {
        this.defaultEnvRes = defaultEnvRes;
        this.envIdsRes = envIdsRes;
        this.namesRes = namesRes;
        this.valuesRes = valuesRes;
    }

    /**
     * All four arguments are int, so the order (default, ids, names, values) matters and is not
     * checked.
     */
    public static EnvResourceIds of(int defaultEnv, int envIds, int names, int values) {
        return new EnvResourceIds(defaultEnv, envIds, names, values);
    }

    public int getDefaultEnvRes() {
        return defaultEnvRes;
    }

    public int getNamesRes() {
        return namesRes;
    }

    public int getValuesRes() {
        return valuesRes;
    }

    public int getEnvIdsRes() {
        return envIdsRes;
    }
}
