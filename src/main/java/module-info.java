module org.kordamp.ikonli.feather {
    requires org.kordamp.ikonli.core;

    requires static org.kordamp.jipsy.annotations;

    exports org.kordamp.ikonli.feather;

    provides org.kordamp.ikonli.IkonHandler with
        org.kordamp.ikonli.feather.FeatherIkonHandler;

    provides org.kordamp.ikonli.IkonProvider with
        org.kordamp.ikonli.feather.FeatherIkonProvider;
}
