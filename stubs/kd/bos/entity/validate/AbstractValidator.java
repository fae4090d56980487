// Stand-in for the platform API (kd.bos): a check an operation runs on its bills before it acts.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private final List<Object[]> messages = new ArrayList<>();

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    /** A message that stops the bill. */
    public void addErrorMessage(ExtendedDataEntity entity, String message) {
        messages.add(new Object[]{entity, message, ErrorLevel.Error});
    }

    /** A message that stops the bill (the default level is an error). */
    public void addMessage(ExtendedDataEntity entity, String message) {
        messages.add(new Object[]{entity, message, ErrorLevel.Error});
    }

    /** Each message as {entity, text, level}. */
    public List<Object[]> getMessages() {
        return messages;
    }
}
