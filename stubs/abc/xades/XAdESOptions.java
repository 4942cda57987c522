/*
 * Stand-in for the options of the outside XAdES library (abc.xades), which no registry serves:
 * what goes into the KeyInfo of the signatures signed after an option is set.
 */
package abc.xades;

import java.util.EnumSet;
import java.util.Set;

public class XAdESOptions {

    public enum Option {
        KeyNameInclude,
        KeyValueInclude,
        IssuerSerialInclude,
        SubjectNameInclude,
        CertPathInclude
    }

    static final Set<Option> options = EnumSet.noneOf(Option.class);

    public static void setOption(Option option, boolean value) {
        if (value)
            options.add(option);
        else
            options.remove(option);
    }

    static boolean isSet(Option option) {
        return options.contains(option);
    }
}
