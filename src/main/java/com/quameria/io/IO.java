package com.quameria.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * IO 工具
 */
public final class IO {

    private IO() {
    }

    /**
     * 将类路径资源复制到磁盘
     *
     * @param clazz    用于查找资源的类，资源从类路径根目录查找
     * @param srcPath  资源路径
     * @param distPath 磁盘路径，缺少的目录会被创建
     * @throws IOException 资源不存在或写入失败
     */
    public static void resourceToDisk(Class<?> clazz, String srcPath, String distPath) throws IOException {
        // This is a class loader lookup, so srcPath is taken from the classpath root and must not
        // start with a slash.
        try (InputStream in = clazz.getClassLoader().getResourceAsStream(srcPath)) {
            if (in == null) {
                throw new FileNotFoundException("resource not found: " + srcPath);
            }
            // A bare name such as "app.yml" has no parent until made absolute, so
            // createDirectories would get null.
            Path dist = Path.of(distPath).toAbsolutePath();
            Files.createDirectories(dist.getParent());
            // This overwrites any file already at distPath. Callers that want to keep edits must
            // check for the file first.
            Files.copy(in, dist, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * 以 UTF-8 读取整个文件
     *
     * @param file 文件
     * @return 文件内容
     * @throws IOException 读取失败
     */
    public static String toString(File file) throws IOException {
        return Files.readString(file.toPath(), StandardCharsets.UTF_8);
    }

    /**
     * 以 UTF-8 写入文件，覆盖原有内容
     *
     * @param file    文件
     * @param content 内容
     * @throws IOException 写入失败
     */
    public static void toFile(File file, String content) throws IOException {
        // Creates the file if absent, otherwise truncates it first.
        Files.writeString(file.toPath(), content, StandardCharsets.UTF_8);
    }
}
