// Stand-in for the maker's library class com.norletor.commonframework.ModuleType: the board's configuration.
package com.norletor.commonframework;

public enum ModuleType {
    Legacy, Education, Enterprise, Unknown
}
