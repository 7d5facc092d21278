/*
 * Holds the name of one production company.
 */
package privirel.ng.mediamorph.data;

import java.io.Serializable;

@SuppressWarnings("unused")
public class ProductionCompany implements Serializable
{
    private String name;

    public String getName() {
        return name;
    }
}
