package com.quameria.config;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.representer.Representer;

/**
 * 配置表示器
 * <p>
 * ConfigLoader 只交给它 Map、List 和标量，使用 SnakeYAML 的默认表示
 */
public class ConfigRepresenter extends Representer {

    /**
     * 构造
     *
     * @param options 输出选项
     */
    public ConfigRepresenter(DumperOptions options) {
        // Only passes the options through, so indentation and flow style come entirely from the
        // caller.
        super(options);
    }
}
