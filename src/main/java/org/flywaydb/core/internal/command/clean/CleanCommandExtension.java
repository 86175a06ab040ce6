/*
 * Routes the "clean" command to DbClean. It follows the same steps as the repair and validate
 * handlers: flags are refused, an executor is chosen or built, then clean runs and its result is
 * announced through the after-clean finish event and returned. It differs in that DbClean receives
 * the schema list, and the executor gets false where those handlers pass true.
 */
package org.flywaydb.core.internal.command.clean;

import java.util.List;

import org.flywaydb.core.FlywayExecutor;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.callback.Event;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.api.output.CleanResult;
import org.flywaydb.core.extensibility.CommandExtension;
import org.flywaydb.core.internal.util.TelemetryUtils;

/**
 * Provides command extension for the clean command
 */
public class CleanCommandExtension implements CommandExtension<CleanResult> {
    
    /**
     * Optional shared executor; when it is null, every handle call builds its own from the
     * configuration given.
     */
    private final FlywayExecutor flywayExecutor;
    
    public CleanCommandExtension() {
        this(null);
    }
    
    public CleanCommandExtension(FlywayExecutor flywayExecutor) {
        this.flywayExecutor = flywayExecutor;
    }
    
    @Override
    public boolean handlesCommand(String command) {
        return "clean".equals(command);
    }

    @Override
    public boolean handlesParameter(String parameter) {
        return false;
    }

    @Override
    public CleanResult handle(Configuration config, List<String> flags) throws FlywayException {
        // Both null and empty flag lists are allowed; any entry ends the command before an
        // executor exists.
        if (flags != null && !flags.isEmpty()) {
            throw new FlywayException("clean does not accept flags: " + flags);
        }
        
        final FlywayExecutor executor = flywayExecutor != null 
                ? flywayExecutor 
                : new FlywayExecutor(config);
                
        // The second argument is false here, while the repair and validate handlers pass true; its
        // effect lies inside FlywayExecutor.
        return executor.execute(
                (migrationResolver, schemaHistory, database, defaultSchema, schemas, callbackExecutor, statementInterceptor) -> {
                    // Unlike repair and validate, clean is handed the executor's schema list
                    // alongside the default schema.
                    final CleanResult cleanResult = new DbClean(database,
                            schemaHistory,
                            defaultSchema,
                            schemas,
                            callbackExecutor,
                            config).clean();
                    // Runs only when clean completes without throwing, so callbacks receive the
                    // finished result.
                    callbackExecutor.onOperationFinishEvent(Event.AFTER_CLEAN_OPERATION_FINISH, cleanResult);
                    return cleanResult;
                },
                false,
                TelemetryUtils.getTelemetryManager(config));
    }
}
