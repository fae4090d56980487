// Stand-in for the platform API (kd.bos): one bill handed to an operation's validators.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {
    private final DynamicObject dataEntity;
    private final int rowIndex;

    public ExtendedDataEntity(DynamicObject dataEntity, int rowIndex) {
        this.dataEntity = dataEntity;
        this.rowIndex = rowIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public Object getBillPkId() {
        return dataEntity.getPkValue();
    }

    public int getDataEntityIndex() {
        return rowIndex;
    }
}
