package app.sales;

/** The lines that tell a report's selection; the name some reports give AddressLines. */
public class FilterSet extends AddressLines {

    public String poll() { return nextLine(); }

    public FilterSet addRange(TypeFilter filter, String plural) { addTypes(filter, plural); return this; }
}
