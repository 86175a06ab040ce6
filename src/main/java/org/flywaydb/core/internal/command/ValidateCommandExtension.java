/*
 * Routes the "validate" command to DbValidate, following the same steps as the repair handler.
 * Flags are refused first. Then the injected executor, or a new one built from the configuration,
 * runs a callback that validates, fires the after-validate finish event and returns the result. No
 * parameters are claimed.
 */
package org.flywaydb.core.internal.command;

import java.util.List;

import org.flywaydb.core.FlywayExecutor;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.callback.Event;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.api.output.ValidateResult;
import org.flywaydb.core.extensibility.CommandExtension;
import org.flywaydb.core.internal.util.TelemetryUtils;

/**
 * Provides command extension for the validate command
 */
public class ValidateCommandExtension implements CommandExtension<ValidateResult> {
    
    /**
     * Null means handle creates a new executor per call from the configuration passed to it;
     * otherwise this one is reused across calls.
     */
    private final FlywayExecutor flywayExecutor;
    
    public ValidateCommandExtension() {
        // Passing null defers executor creation to handle, where the configuration is first
        // available.
        this(null);
    }
    
    public ValidateCommandExtension(FlywayExecutor flywayExecutor) {
        this.flywayExecutor = flywayExecutor;
    }
    
    @Override
    public boolean handlesCommand(String command) {
        return "validate".equals(command);
    }
    
    @Override
    public boolean handlesParameter(String parameter) {
        return false;
    }
    
    @Override
    public ValidateResult handle(Configuration config, List<String> flags) throws FlywayException {
        // Null and empty lists are both accepted; a list like ["--x"] throws with the list in the
        // message, before any executor work.
        if (flags != null && !flags.isEmpty()) {
            throw new FlywayException("validate does not accept flags: " + flags);
        }
        
        final FlywayExecutor executor = flywayExecutor != null 
                ? flywayExecutor 
                : new FlywayExecutor(config);
                
        return executor.execute(
                (migrationResolver, schemaHistory, database, defaultSchema, schemas, callbackExecutor, statementInterceptor) -> {
                    // The configuration goes in whole and also as its ignore-migration patterns,
                    // which DbValidate takes as a separate argument.
                    final ValidateResult validateResult = new DbValidate(database,
                            schemaHistory,
                            defaultSchema,
                            migrationResolver,
                            config,
                            callbackExecutor,
                            config.getIgnoreMigrationPatterns()).validate();
                    // The event fires only after validate returns, so a thrown validation error
                    // never reaches the finish callbacks.
                    callbackExecutor.onOperationFinishEvent(Event.AFTER_VALIDATE_OPERATION_FINISH, validateResult);
                    return validateResult;
                },
                true,
                TelemetryUtils.getTelemetryManager(config));
    }
}
