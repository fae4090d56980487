// Stand-in for the platform API (kd.bos): severity of an operation error.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Warning,
    Error
}
