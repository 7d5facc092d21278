/*
 * Holds a title's original countries, original languages and production companies, each list
 * returned as deserialized.
 */
package privirel.ng.mediamorph.data;

import java.io.Serializable;
import java.util.List;

@SuppressWarnings("unused")
public class Production implements Serializable
{
    private List<String> originalCountries;
    private List<String> originalLanguages;
    private List<ProductionCompany> productionCompanies;

    public List<String> getOriginalCountries() {
        return originalCountries;
    }

    public List<String> getOriginalLanguages() {
        return originalLanguages;
    }

    public List<ProductionCompany> getProductionCompanies() {
        return productionCompanies;
    }
}
