/*
 * Routes the "repair" command to DbRepair. The handle method rejects any flags, then takes the
 * injected executor or builds one from the configuration. Inside the executor's callback it runs
 * the repair, fires the after-repair finish event with the result, and returns that result. The
 * class claims no parameters.
 */
package org.flywaydb.core.internal.command;

import java.util.List;

import org.flywaydb.core.FlywayExecutor;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.callback.Event;
import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.api.output.RepairResult;
import org.flywaydb.core.extensibility.CommandExtension;
import org.flywaydb.core.internal.util.TelemetryUtils;

/**
 * Provides command extension for the repair command
 */
public class RepairCommandExtension implements CommandExtension<RepairResult> {
    
    /**
     * Executor given at construction; when it is null, each call to handle builds a fresh one from
     * the configuration it receives.
     */
    private final FlywayExecutor flywayExecutor;
    
    public RepairCommandExtension() {
        this(null);
    }
    
    public RepairCommandExtension(FlywayExecutor flywayExecutor) {
        this.flywayExecutor = flywayExecutor;
    }
    
    @Override
    public boolean handlesCommand(String command) {
        // Exact, case-sensitive match with the constant first, so a null command gives false
        // instead of throwing.
        return "repair".equals(command);
    }

    @Override
    public boolean handlesParameter(String parameter) {
        return false;
    }

    @Override
    public RepairResult handle(Configuration config, List<String> flags) throws FlywayException {
        // A null list and an empty list both pass; any entry, such as ["-x"], aborts before an
        // executor is chosen.
        if (flags != null && !flags.isEmpty()) {
            throw new FlywayException("repair does not accept flags: " + flags);
        }
        
        final FlywayExecutor executor = flywayExecutor != null 
                ? flywayExecutor 
                : new FlywayExecutor(config);
                
        return executor.execute(
                (migrationResolver, schemaHistory, database, defaultSchema, schemas, callbackExecutor, statementInterceptor) -> {
                    final RepairResult repairResult = new DbRepair(database,
                            migrationResolver,
                            schemaHistory,
                            callbackExecutor,
                            config).repair();
                    // Reached only when repair returns normally, so callbacks always see a
                    // finished result; an exception from repair skips the event.
                    callbackExecutor.onOperationFinishEvent(Event.AFTER_REPAIR_OPERATION_FINISH, repairResult);
                    return repairResult;
                },
                true,
                TelemetryUtils.getTelemetryManager(config));
    }
}
