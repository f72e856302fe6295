/*
 * Background task whose execute passes the owning DatabaseUpdate's session and config to
 * Executor.run, with null between them.
 */
package app.sales;

import java.sql.SQLException;

class ScriptTask extends BackgroundTask {

    final DatabaseUpdate owner;

    ScriptTask(DatabaseUpdate owner) {
        super(owner);
        this.owner = owner;
    }

    @Override
    public void execute() throws SQLException {
        Executor.run(owner.getSession(), null, owner.config);
    }

}
