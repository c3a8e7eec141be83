// Stand-in for the maker's library class com.norletor.commonframework.ModelType: the board's model.
package com.norletor.commonframework;

public enum ModelType {
    HM2K, Unknown
}
