/*
 * Returns lazy suppliers that read a configuration object from a YAML resource on the system
 * classpath. They fall back to the type's no-arg constructor when that resource is absent.
 */
package net.evtelin.testegration.system;

import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;
import com.github.fge.lambdas.supplier.ThrowingSupplier;

import java.util.function.Supplier;

import lombok.experimental.UtilityClass;
import lombok.val;

@UtilityClass
public class ConfigLoader {

    public static <T> Supplier<T> fromYaml(Class<T> type, String name) {
        return (ThrowingSupplier<T>) () -> {
            // Looked up on each get(), so name "db" reads db.yml.
            val yaml = ClassLoader.getSystemResource(name + ".yml");
            return yaml == null ? type.getConstructor().newInstance() : new YAMLMapper().readValue(yaml, type);
        };
    }
}
