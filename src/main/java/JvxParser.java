/*
 * Turns an XML model document into an array of PolyMesh objects, one for each geometry element,
 * and copies point, line, face, vector-field, material, texture, label and transform settings onto
 * each mesh through its setters. readGeometries parses a reader into an XmlUtils document and
 * passes it to parseGeometries. parseGeometries first reads the generator meta entry into
 * formatVersion, then walks the geometry elements in document order. Shared helpers turn show/hide
 * attributes into -1/0/1 codes and label elements into an IntVector of integer settings.
 * formatVersion is the only state kept between calls, and it changes how label vertical alignment
 * and material transparency are read.
 */
import java.awt.Color;
import java.awt.Font;
import java.io.BufferedReader;

/**
 * The parser keeps formatVersion as instance state, so one instance carries the version of the
 * last document it parsed into later readLabelAttributes calls. The other methods work only on
 * their arguments and on the meshes they build.
 */
public final class JvxParser
{
    /**
     * The generator version is packed as major*100000 + minor*1000 + patch, so 2.21.001 becomes
     * 221001. The MAX_VALUE default lies above every threshold tested in this class, so a document
     * with no recognised generator entry gets neither the swapped vertical alignment nor the older
     * transparency rule. parseGeometries resets it for each document and sets it from such an entry.
     */
    public int formatVersion = Integer.MAX_VALUE;

    /**
     * Reads the label attribute. The return value is an {@link IntVector}
     * containing <ul> <li>x-offset, y-offset <li>horizontal
     * alignment: 0-AlignStart, 1-AlignCenter, 2-AlignEnd <li>vertical
     * alignment: 0-AlignBottom, 1-AlignMiddle, 2-AlignTop <li>font: 0-text,
     * 1-fixed, 2-menu, 3-header2, 4-header4 <li>visibility: 0-HIDE, 1-SHOW
     * <li>font size in points, e.g., 12 <li>font style: 0-PLAIN, 1-BOLD,
     * 2-ITALIC, 3-BOLD_ITALIC </ul>
     *
     * @param element
     *            the xml element representing the label attributes
     *
     * @return the label attributes in an IntVector, or null on error.
     */
    public IntVector readLabelAttributes(XmlElement element)
    {
        // A null element gives null rather than an empty vector, and every caller then skips the
        // label setters that read from the vector.
        if (element == null)
        {
            return null; // null node
        }
        // Several slots are written only on some paths: offsets, unknown alignment or font words,
        // and size and style without a name. A slot that is never reached keeps the value it had
        // in the new IntVector.
        IntVector attrib = new IntVector(6); // result
        // Visibility defaults to shown. Only a case-insensitive "hide" writes 0; a missing
        // attribute or any other value writes 1.
        String value = element.getAttribute("visible");
        if (value != null)
        {
            if ("hide".equalsIgnoreCase(value))
            {
                attrib.setAt(5, 0); // mode
            }
            else
            {
                attrib.setAt(5, 1); // mode
            }
        }
        else
        {
            attrib.setAt(5, 1); // mode
        }
        value = element.getAttribute("horAlign");
        // A missing attribute and "head" both give start alignment 0, while "center" and "tail"
        // give 1 and 2. Any other word writes nothing to slot 2.
        if (value != null && !"head".equalsIgnoreCase(value))
        {
            if ("center".equalsIgnoreCase(value))
            {
                attrib.setAt(2, 1); // hor align
            }
            else if ("tail".equalsIgnoreCase(value))
            {
                attrib.setAt(2, 2); // hor align
            }
        }
        else
        {
            attrib.setAt(2, 0); // hor align
        }
        // value may be null here. equalsIgnoreCase called on a literal returns false for a null
        // argument, so the null case reaches the middle branch without error.
        value = element.getAttribute("verAlign");
        if ("bottom".equalsIgnoreCase(value))
        {
            attrib.setAt(3, 0); // ver align
            // top and bottom are swapped for generator versions 2.21.001 to 2.99.029
            if (formatVersion > 221000 && formatVersion < 299030)
            {
                // Example: formatVersion 250000 lies inside the range, so a label that says bottom
                // is stored as 2 instead of 0.
                attrib.setAt(3, 2);
            }
        }
        else if (value == null || "middle".equalsIgnoreCase(value))
        {
            // A missing verAlign lands here, which makes middle (1) the default vertical
            // alignment.
            attrib.setAt(3, 1); // ver align
        }
        else if ("top".equalsIgnoreCase(value))
        {
            attrib.setAt(3, 2); // ver align
            // The same version range stores top as 0, which mirrors the bottom case above so both
            // ends are exchanged for those generators.
            if (formatVersion > 221000 && formatVersion < 299030)
            {
                attrib.setAt(3, 0);
            }
        }
        else if ("head".equalsIgnoreCase(value))
        {
            // On the vertical axis "head" maps to middle, while on the horizontal axis it means
            // start. Any word not listed leaves slot 3 unwritten.
            attrib.setAt(3, 1); // ver align
        }

        // A missing font and "text" both give 0. menu is 2 while header2 and header4 are 3 and 4,
        // so the order of the branches does not follow the code values. An unknown word writes
        // nothing.
        value = element.getAttribute("font");
        if (value == null)
        {
            attrib.setAt(4, 0); // font
        }
        else if ("text".equalsIgnoreCase(value))
        {
            attrib.setAt(4, 0); // font
        }
        else if ("fixed".equalsIgnoreCase(value))
        {
            attrib.setAt(4, 1); // font
        }
        else if ("header2".equalsIgnoreCase(value))
        {
            attrib.setAt(4, 3); // font
        }
        else if ("header4".equalsIgnoreCase(value))
        {
            attrib.setAt(4, 4); // font
        }
        else if ("menu".equalsIgnoreCase(value))
        {
            attrib.setAt(4, 2); // font
        }
        // The offsets come from the text of child elements, not from attributes. Text that is not
        // an integer, such as "1.5", throws NumberFormatException. That discards every setting
        // gathered so far and the method returns null.
        try
        {
            XmlElement node = XmlUtils.findChild(element, "xOffset");
            if (node != null)
            {
                attrib.setAt(0, Integer.parseInt(node.getText())); // x-ofs
            }

            node = XmlUtils.findChild(element, "yOffset");
            if (node != null)
            {
                attrib.setAt(1, Integer.parseInt(node.getText())); // y-ofs
            }
        }
        catch (NumberFormatException ex)
        {
            return null; // and that's the end of it
        }
        // Font style and size are filled only when the label element has a name attribute. The
        // callers likewise copy slots 6 and 7 only when the name is present.
        String name = element.getAttribute("name");
        if (name != null)
        {
            // Unlike the attribute checks above, these comparisons are case-sensitive, so "Bold"
            // matches no branch and leaves slot 7 unwritten. bold+italic is stored as the sum of
            // the two Font constants.
            value = element.getAttribute("style");
            if (value == null)
            {
                attrib.setAt(7, Font.PLAIN); // font style
            }
            else if (value.equals("plain"))
            {
                attrib.setAt(7, Font.PLAIN); // font style
            }
            else if (value.equals("bold"))
            {
                attrib.setAt(7, Font.BOLD); // font style
            }
            else if (value.equals("italic"))
            {
                attrib.setAt(7, Font.ITALIC); // font style
            }
            else if (value.equals("bold+italic"))
            {
                attrib.setAt(7, Font.BOLD + Font.ITALIC); // font style
            }

            // The size is read as a double and truncated by the cast, so 12.7 becomes 12. Without
            // a size child the size defaults to 12 points.
            if (element.hasChild("size"))
            {
                attrib.setAt(6, (int) XmlUtils.getChildDouble(element,
                        "size")); // font size
            }
            else
            {
                attrib.setAt(6, 12); // font size (default)
            }
        }
        return attrib;
    }

    /**
     * Returns one string array for each child element named childTag, holding that child's text
     * split at spaces. For example, the text "a b c" gives {"a", "b", "c"}. The result is null
     * when there are no such children, and a child whose text is null leaves its row null.
     */
    public static String[][] readStringRows(XmlElement parent, String childTag,
            String[] subTags)
    {
        XmlElement[] rows = XmlUtils.getChildren(parent, childTag);
        if (rows == null || rows.length == 0)
        {
            return null;
        }
        String[][] res = new String[rows.length][];
        for (int i = 0; i < rows.length; ++i)
        {
            String text = rows[i].getText();
            if (text != null)
            {
                String[] tokens = StringUtils.split(text, ' ');
                res[i] = new String[tokens.length];
                for (int j = 0; j < tokens.length; ++j)
                {
                    res[i][j] = tokens[j];
                }
            }
        }
        return res;
    }

    /**
     * Maps a show/hide attribute to a three-way code: null, meaning the attribute is absent, gives
     * -1; "show" in any case gives 1; every other value gives 0. Callers test != 0 where a missing
     * attribute should mean on, and == 1 where it should mean off, so this one helper serves both
     * defaults.
     */
    public static int parseVisibility(String s)
    {
        if (s == null)
        {
            return -1;
        }
        if (s.equalsIgnoreCase("show"))
        {
            return 1;
        }
        return 0;
    }

    /**
     * Returns null when the reader is null, when ConfigUtils.parseXml yields no document, or when
     * parseGeometries rejects the document. Otherwise it returns the meshes from parseGeometries
     * as they are. formatVersion may be updated as a side effect.
     */
    public PolyMesh[] readGeometries(BufferedReader reader)
    {
        if (reader == null)
        {
            return null;
        }
        XmlUtils doc = ConfigUtils.parseXml(reader);
        if (doc == null)
        {
            return null;
        }
        PolyMesh[] polies = parseGeometries(doc);
        if (polies == null)
        {
            return null; // unable to parse this doc
        }
        return polies;
    }

    /**
     * Builds one PolyMesh for each geometry element under the root's geometries child. Returns
     * null when the root is missing, when it is not named jvx-model (compared case-insensitively),
     * or when there is no geometries element or no geometry children. Some invalid inputs inside
     * the loop also return null, and then the meshes already built for earlier geometries are
     * discarded too. For each geometry the loop sets general settings, then the point, line and
     * face sets, the vector fields and the transform, in that order.
     */
    public PolyMesh[] parseGeometries(XmlUtils doc)
    {
        XmlElement root = doc.getRoot();
        if (root == null)
        {
            return null;
        }
        if (!(root.getName() != null
                && root.getName().equalsIgnoreCase("jvx-model")))
        {
            // we do NOT have a jvx model
            return null;
        }

        // Read meta values
        formatVersion = Integer.MAX_VALUE;
        XmlElement[] meta = XmlUtils.getChildren(root, "meta");
        // Every meta child is scanned, so when several carry a matching generator attribute, the
        // last one decides formatVersion.
        if (meta != null && meta.length > 0)
        {
            for (int k = 0; k < meta.length; ++k)
            {
                String generator = meta[k].getAttribute("generator");
                if (generator != null)
                {
                    String gval = generator;
                    // Only generator values with this prefix set the version. The first dot in the
                    // value is the one that ends the prefix, so the substring after it is just the
                    // dotted numbers. Example: "2.21.001" splits into 2, 21 and 001, giving 200000
                    // + 21000 + 1 = 221001.
                    if (gval.startsWith("JavaView v."))
                    {
                        gval = gval.substring(gval.indexOf(".") + 1);
                        String[] parts = StringUtils.split(gval, '.');
                        // More than three parts leaves formatVersion unchanged. With only two
                        // parts no patch term is added, so 2.80 gives 280000.
                        if (parts != null && parts.length <= 3)
                        {
                            for (int kk = 0; kk < parts.length; ++kk)
                            {
                                if (kk == 0)
                                {
                                    // The major part assigns rather than adds, so any earlier
                                    // value of formatVersion is replaced before the minor and
                                    // patch parts are added to it.
                                    formatVersion = 100000
                                            * Integer.parseInt(parts[kk]);
                                }
                                else if (kk == 1)
                                {
                                    formatVersion += 1000
                                            * Integer.parseInt(parts[kk]);
                                }
                                else if (kk == 2)
                                {
                                    try
                                    {
                                        // A patch part that is not an integer is skipped, and the
                                        // major and minor value already stored is kept.
                                        formatVersion += Integer.parseInt(parts[kk]);
                                    }
                                    catch (NumberFormatException ex1)
                                    {
                                    }
                                }
                            }
                        }
                    }
                }
                String dtd = meta[k].getAttribute("dtd");
                if (dtd != null)
                {
                    String[] parts = StringUtils.split(dtd, '.');
                    if (parts != null && parts.length > 0)
                    {
                        int[] dtdVersion = new int[parts.length];
                        for (int kk = 0; kk < parts.length; ++kk)
                        {
                            dtdVersion[kk] = Integer.parseInt(parts[kk]);
                        }
                        int[] cc = AppEnvironment.getDtdVersion(11);
                        for (int kk = 0; kk < Math.min(1, parts.length); ++kk)
                        {
                            if (cc[kk] != dtdVersion[kk])
                            {
                                if (cc[kk] > dtdVersion[kk])
                                {
                                    ; // we are even higher
                                }
                                break;
                            }
                        }
                    }
                }
            }
        }
        Integer idim = null;
        String countTag = null;
        // create PolyMesh-Object
        XmlElement node = XmlUtils.findChild(root, "version");
        String version;
        String versionType;
        if (node == null)
        {
            version = "0.0";
            versionType = "dump";
        }
        else
        {
            version = node.getText();
            versionType = node.getAttribute("type");
        }
        // The document title is shared the same way and is set on every mesh, whether or not a
        // title child exists.
        String title = XmlUtils.getChildText(root, "title");
        // These are the descriptive sub-tag names passed to the readers for points, lines, faces
        // and vector-field vectors, and to readStringRows for pf rows.
        String[] descrTags = new String[]
        {
                "tag", "name", "url", "detail"
        };
        node = XmlUtils.findChild(root, "geometries");
        if (node == null)
        {
            return null;
        }
        XmlElement[] geos = XmlUtils.getChildren(node, "geometry");

        PolyMesh[] res = null; // result
        if (geos == null || geos.length == 0)
        {
            return null;
        }
        // res is filled in geometry order, so index i of the result corresponds to the i-th
        // geometry element.
        res = new PolyMesh[geos.length];
        for (int i = 0; i < geos.length; ++i)
        {
            PolyMesh p = new PolyMesh();
            res[i] = p;
            p.setVersion(version);
            p.setType(versionType);
            p.setTitle(title);
            String value = geos[i].getAttribute("name");
            if (value != null)
            {
                p.setName(value);
            }
            // Geometry visibility defaults to on. Only an explicit value other than show hides the
            // mesh.
            p.setHidden(parseVisibility(geos[i].getAttribute("visible")) == 0);
            // label attributes
            XmlElement[] labels = null;
            // Label slot 5 holds the geometry-wide label; the point, edge, line and face labels
            // below use slots 0, 1, 2 and 3. The presence test looks at direct children, but the
            // element is fetched with findDescendant.
            if (geos[i].hasChild("labelAtt"))
            {
                XmlElement labEl = geos[i].findDescendant("labelAtt");
                // readLabelAttributes depends on formatVersion, and the meta entries were read
                // above, so the version is already known when any label is read.
                IntVector labVec = readLabelAttributes(labEl);
                if (labVec != null)
                {
                    p.setLabelLayout(5, labVec);
                    // Index 5 of the returned vector is the visibility code, and 6 and 7 hold size
                    // and style. Size and style are copied only when a name is present, which is
                    // the same condition under which readLabelAttributes fills them.
                    p.setShowTitle(labVec.get(5) == 1);
                    String txt = labEl.getAttribute("name");
                    if (txt != null)
                    {
                        p.setLabelFontName(5, txt);
                        p.setLabelFontSize(5, labVec.get(6));
                        p.setLabelFontStyle(5, labVec.get(7));
                    }
                }
                // The label color comes from the label element's own color child and is read even
                // when the other label attributes failed to parse.
                if (labEl.hasChild("color"))
                {
                    Color col = ConfigUtils.readColor(labEl, "color");
                    p.setColor(5, col);
                }
            }
            // rendering material
            node = geos[i].findDescendant("material");
            // Shading is Gouraud only for a case-insensitive "gouraud". A missing or different
            // value switches it off explicitly.
            if (node != null)
            {
                value = node.getAttribute("shading");
                if (value != null && value.equalsIgnoreCase("gouraud"))
                {
                    p.setSmoothShading(true);
                }
                else
                {
                    p.setSmoothShading(false);
                }
                if (node.hasChild("specular"))
                {
                    XmlElement spNode = node.findDescendant("specular");
                    p.setSpecularColor(ConfigUtils.readColor(spNode,
                            "color"));
                }
                // The transparency amount is read from the material's transparency child, and the
                // visible attribute of that child decides the transparent flag.
                XmlElement traNode = node.findDescendant("transparency");
                if (traNode != null)
                {
                    p.setTransparency(
                            XmlUtils.getChildDouble(node, "transparency"));
                    int visibility
                            = parseVisibility(traNode.getAttribute("visible"));
                    // Older files treat a missing visible attribute as transparent. With
                    // formatVersion 250000, an absent attribute gives -1 and the flag is set. From
                    // 280000 on, and with the MAX_VALUE default, only an explicit show sets it. An
                    // explicit value other than show is opaque in both cases.
                    if (formatVersion < 280000 && visibility != 0)
                    {
                        p.setTransparent(true);
                    }
                    else
                    {
                        p.setTransparent(visibility == 1);
                    }
                }
            }
            XmlElement childNode = null;
            Color color = null;
            // the point set:
            childNode = XmlUtils.findChild(geos[i], "pointSet");
            if (childNode != null)
            {
                String idims = childNode.getAttribute("dim");
                if (idims == null)
                {
                    // A pointSet without a dim attribute ends the whole parse with null, which
                    // discards every mesh and not just this geometry.
                    return null; // no point-dimension: forget it!
                }
                // The dim attribute is only a first value. Below, it is replaced by the size of
                // the first point vector whenever numeric points are read.
                p.setDim(Integer.parseInt(idims));
                // Points, point marks and outlines default to shown. Per-point colors, normals,
                // normal arrows and thicknesses need an explicit show.
                boolean showPoints = parseVisibility(
                        childNode.getAttribute("point")) != 0;
                p.setShowVertices(showPoints);
                boolean enabled = parseVisibility(
                        childNode.getAttribute("color")) == 1;
                p.setShowVertexColors(enabled);

                enabled = parseVisibility(
                        childNode.getAttribute("normal")) == 1;
                p.setShowVertexNormals(enabled);
                enabled = parseVisibility(
                        childNode.getAttribute("normalArrow")) == 1;
                p.setShowVertexFrames(enabled);

                enabled = parseVisibility(
                        childNode.getAttribute("thicknesses")) == 1;
                p.setShowVertexExtra(enabled);
                enabled = parseVisibility(
                        childNode.getAttribute("pointMark")) != 0;
                p.setVertexVisible(enabled);
                enabled = parseVisibility(
                        childNode.getAttribute("pointOutline")) != 0;
                p.setShowVertexOutline(enabled);

                // The line set and the face set below overwrite this element kind when they are
                // present, so the last set found in the geometry decides it.
                p.setKind(30);
                // then 1..n child nodes are possible!!

                // -------------------------------- <points>
                XmlElement pNode = XmlUtils.findChild(childNode,
                        "points");
                if (pNode != null)
                {
                    // Numeric p rows are preferred. Only when none are read are pf rows tried;
                    // they are stored as text through setVertexStrings, with the dimension taken
                    // from the first row's length and the vertex count from the number of rows.
                    DoubleVector[] data = ConfigUtils.readVectors(pNode,
                            "p", descrTags);
                    if (data != null)
                    {
                        p.setDim(data[0].size());
                        p.setVertexCount(data.length);
                        p.setVertices(data);
                    }
                    else
                    { // pf-values
                        String[][] textTabs = readStringRows(pNode,
                                "pf", descrTags);
                        if (textTabs != null)
                        {
                            p.setDim(textTabs[0].length);
                            p.setVertexCount(textTabs.length);
                            p.setVertexStrings(textTabs);
                        }
                    }
                    // The points element's thickness child sets the mesh's line width.
                    if (pNode.hasChild("thickness"))
                    {
                        double size
                                = XmlUtils.getChildDouble(pNode, "thickness");
                        p.setLineWidth(size);
                    }
                    // Both color and colorTag are optional. When readColor returns null the setter
                    // is skipped and the mesh keeps its current value.
                    color = ConfigUtils.readColor(pNode, "color");
                    if (color != null)
                    {
                        p.setGlobalPointColor(color);
                    }
                    color = ConfigUtils.readColor(pNode, "colorTag");
                    if (color != null)
                    {
                        p.setHighlightColor(color);
                    }
                    // label attributes
                    if (pNode.hasChild("labelAtt"))
                    {
                        // The point label goes into slot 0 and drives setShowVertexLabels.
                        XmlElement labEl = pNode.findDescendant("labelAtt");
                        IntVector labVec = readLabelAttributes(labEl);
                        if (labVec != null)
                        {
                            p.setLabelLayout(0, labVec);
                            p.setShowVertexLabels(labVec.get(5) == 1);
                            String txt = labEl.getAttribute("name");
                            if (txt != null)
                            {
                                p.setLabelFontName(0, txt);
                                p.setLabelFontSize(0, labVec.get(6));
                                p.setLabelFontStyle(0, labVec.get(7));
                            }
                        }
                        if (labEl.hasChild("color"))
                        {
                            Color col = ConfigUtils.readColor(labEl,
                                    "color");
                            p.setColor(0, col);
                        }
                    }
                }
                // -------------------------------- <colors>
                XmlElement cNode = XmlUtils.findChild(childNode,
                        "colors");
                // Per-point colors are read from the c children, and they are stored only when at
                // least one is read.
                if (cNode != null)
                {
                    Color[] data = ConfigUtils.readColors(cNode,
                            "c");
                    if (data != null)
                    {
                        p.setVertexColors(data);
                    }
                }
                // -------------------------------- <normals>
                XmlElement normalsNode = XmlUtils.findChild(childNode,
                        "normals");
                if (normalsNode != null)
                {
                    // Normal rows are read without descriptive tags. Thickness, length and color
                    // are each applied only when present.
                    DoubleVector[] data = ConfigUtils.readVectors(normalsNode,
                            "n", null);
                    if (data != null)
                    {
                        p.setVertexNormals(data);
                    }
                    if (normalsNode.hasChild("thickness"))
                    {
                        double size
                                = XmlUtils.getChildDouble(normalsNode, "thickness");
                        p.setScaleX(size);
                    }
                    if (normalsNode.hasChild("length"))
                    {
                        double size = XmlUtils.getChildDouble(normalsNode, "length");
                        p.setScaleY(size);
                    }
                    color = ConfigUtils.readColor(normalsNode, "color");
                    if (color != null)
                    {
                        p.setAmbientColor(color);
                    }
                }
                // -------------------------------- <textures>
                XmlElement texturesNode = XmlUtils.findChild(childNode,
                        "textures");
                if (texturesNode != null)
                {
                    // The texture flag comes from the pointSet's texture attribute, not from the
                    // textures element, and it defaults to off.
                    enabled = parseVisibility(
                            childNode.getAttribute("texture")) == 1;
                    p.setShowVertexTextures(enabled);
                    // For blend, "replace" or a missing attribute gives index 0 and "material"
                    // gives 1. Any other word leaves the index unchanged. The comparison is
                    // case-sensitive.
                    value = texturesNode.getAttribute("blend");
                    if (value != null)
                    {
                        if (value.equals("replace"))
                        {
                            p.setTextureIndex(0);
                        }
                        else if (value.equals("material"))
                        {
                            p.setTextureIndex(1);
                        }
                    }
                    else
                    {
                        p.setTextureIndex(0);
                    }
                    // For filter, "direct" or a missing attribute gives mode 0, "linear" gives 1
                    // and "quadratic" gives 2. Other words leave the mode unchanged.
                    value = texturesNode.getAttribute("filter");
                    if (value != null)
                    {
                        if (value.equals("direct"))
                        {
                            p.setTextureMode(0);
                        }
                        else if (value.equals("linear"))
                        {
                            p.setTextureMode(1);
                        }
                        else if (value.equals("quadratic"))
                        {
                            p.setTextureMode(2);
                        }
                    }
                    else
                    {
                        p.setTextureMode(0);
                    }
                    // the texture vectors <t>
                    DoubleVector[] data = ConfigUtils.readVectors(texturesNode,
                            "t", null);
                    if (data != null)
                    {
                        p.setVertexTextures(data);
                    }
                    XmlElement aNode = texturesNode.findDescendant("image");
                    if (aNode != null)
                    {
                        // The image location is the text of a url child when one exists, otherwise
                        // the image element's own text. It is stored through setTextureName only when it
                        // is not null.
                        XmlElement urlNode = XmlUtils.findChild(aNode,
                                "url");
                        String url;
                        if (urlNode != null)
                        {
                            url = urlNode.getText();
                        }
                        else
                        {
                            url = aNode.getText();
                        }
                        String repeat = aNode.getAttribute("repeat");
                        if (repeat != null && !"no".equals(repeat))
                        {
                            ;
                        }
                        if (url != null)
                        {
                            p.setTextureName(url);
                        }
                    }
                    // imageCoords rows are read as p vectors and passed to setTextureBounds.
                    aNode = texturesNode.findDescendant("imageCoords");
                    if (aNode != null)
                    {
                        DoubleVector[] vec = ConfigUtils.readVectors(aNode,
                                "p", null);
                        if (vec != null)
                        {
                            p.setTextureBounds(vec);
                        }
                    }
                } // -------------------------------- <thicknesses>
                cNode = XmlUtils.findChild(childNode, "thicknesses");
                if (cNode != null)
                {
                    // Only the first number of each th row is kept: rows "0.5" and "2 3" give the
                    // values 0.5 and 2. Each row must therefore hold at least one number.
                    DoubleVector[] data = ConfigUtils.readVectors(cNode,
                            "th", null);
                    if (data != null)
                    {
                        DoubleVector thicknesses = new DoubleVector(data.length);
                        for (int kk = 0; kk < data.length; ++kk)
                        {
                            thicknesses.setAt(kk, data[kk].get(0));
                        }
                        p.setVertexExtra(thicknesses);
                    }
                }
            }
            // the line set:
            childNode = XmlUtils.findChild(geos[i], "lineSet");
            if (childNode != null)
            {
                // Both arrow flags default to off. The arrowStart attribute marks the start of
                // each line and the arrow attribute its end.
                boolean show = parseVisibility(
                        childNode.getAttribute("arrowStart")) == 1;
                p.setShowEdgeDirections(show);
                show = parseVisibility(childNode.getAttribute("arrow"))
                        == 1;
                p.setShowEdgeArrows(show);
                // Lines are drawn unless the line attribute says something other than show.
                show = parseVisibility(childNode.getAttribute("line"))
                        != 0;
                p.setShowEdges(show);
                show = parseVisibility(childNode.getAttribute("color"))
                        == 1;
                boolean colorFromPoints = parseVisibility(
                        childNode.getAttribute("colorFromPoints")) == 1;
                p.setShowEdgeColors(show);
                p.setUseFaceSorting(colorFromPoints);
                // Line colors fall back on colorFromPoints. Example: with no color attribute and
                // colorFromPoints="show", parseVisibility returns -1 and line colors are enabled.
                // With color="hide" it returns 0, so line colors stay off even though colors come
                // from the points.
                if (!show && colorFromPoints)
                {
                    // no color attribute given: enable line colors
                    if (parseVisibility(
                            childNode.getAttribute("color")) == -1)
                    {
                        p.setShowEdgeColors(true);
                    }
                }
                // Line normals, normal arrows, thicknesses and color smoothing default to off;
                // line marks default to on.
                show = parseVisibility(childNode.getAttribute("normal"))
                        == 1;
                p.setShowEdgeNormals(show);
                show = parseVisibility(
                        childNode.getAttribute("normalArrow")) == 1;
                p.setShowEdgeTangents(show);
                show = parseVisibility(
                        childNode.getAttribute("thicknesses")) == 1;
                p.setShowEdgeWeights(show);
                show = parseVisibility(
                        childNode.getAttribute("colorSmooth")) == 1;
                p.setColorSmooth(show);
                show = parseVisibility(childNode.getAttribute("lineMark"))
                        != 0;
                p.setShowEdgeVertices(show);
                p.setKind(32);
                // then 1..n child nodes are possible!!

                // -------------------------------- <lines>
                XmlElement linesNode = XmlUtils.findChild(childNode, "lines"
                );
                if (linesNode != null)
                {
                    IntVector[] iset = ConfigUtils.readIntVectors(linesNode,
                            "l", descrTags);
                    if (iset != null)
                    {
                        // The line start is set to -1 before the count and the index lists are
                        // stored. Each l row becomes one IntVector, and the number of rows becomes
                        // the edge count.
                        p.setEdgeVertexCount(-1);
                        p.setEdgeCount(iset.length);
                        p.setEdges(iset);
                    }
                    // The thickness of the lines element is stored through setEdgeWeight.
                    if (linesNode.hasChild("thickness"))
                    {
                        double size
                                = XmlUtils.getChildDouble(linesNode, "thickness");
                        p.setEdgeWeight(size);
                    }
                    color = ConfigUtils.readColor(linesNode, "color");
                    if (color != null)
                    {
                        p.setGlobalLineColor(color);
                    }
                    color = ConfigUtils.readColor(linesNode, "colorTag");
                    if (color != null)
                    {
                        p.setSecondaryColor(color);
                    }
                    // label attributes
                    if (linesNode.hasChild("labelAtt"))
                    {
                        XmlElement labEl = linesNode.findDescendant("labelAtt");
                        IntVector labVec = readLabelAttributes(labEl);
                        if (labVec != null)
                        {
                            // The line label uses slot 2 and drives setShowEdgeLabels.
                            p.setLabelLayout(2, labVec);
                            p.setShowEdgeLabels(
                                    labVec.get(5) == 1);
                            String txt = labEl.getAttribute("name");
                            if (txt != null)
                            {
                                p.setLabelFontName(2, txt);
                                p.setLabelFontSize(2, labVec.get(6));
                                p.setLabelFontStyle(2, labVec.get(7));
                            }
                        }
                        if (labEl.hasChild("color"))
                        {
                            Color col = ConfigUtils.readColor(labEl,
                                    "color");
                            p.setColor(2, col);
                        }
                    }
                }
                // -------------------------------- <colors>
                XmlElement cNode = XmlUtils.findChild(childNode, "colors");
                if (cNode != null)
                {
                    Color[] col = ConfigUtils.readColors(cNode,
                            "c");
                    if (col != null)
                    {
                        // Per-line colors read from c children are stored through setEdgeColors.
                        p.setEdgeColors(col);
                    }
                }
                // -------------------------------- <normals>
                cNode = XmlUtils.findChild(childNode, "normals");
                if (cNode != null)
                {
                    // Line normals follow the same pattern as point normals: vectors first, then
                    // the optional thickness, length and color.
                    DoubleVector[] vec = ConfigUtils.readVectors(cNode,
                            "n", null);
                    if (vec != null)
                    {
                        p.setEdgeFields(vec);
                    }
                    if (cNode.hasChild("thickness"))
                    {
                        double size = XmlUtils.getChildDouble(cNode, "thickness");
                        p.setEdgeScale(size);
                    }
                    if (cNode.hasChild("length"))
                    {
                        double size = XmlUtils.getChildDouble(cNode, "length");
                        p.setNormalScale(size);
                    }
                    color = ConfigUtils.readColor(cNode, "color");
                    if (color != null)
                    {
                        p.setEdgeColor(color);
                    }
                }
                // -------------------------------- <thicknesses>
                cNode = XmlUtils.findChild(childNode, "thicknesses");
                if (cNode != null)
                {
                    // As in the point set, only the first value of each th row is kept, and the
                    // values go to setEdgeWeights.
                    DoubleVector[] data = ConfigUtils.readVectors(cNode,
                            "th", null);
                    if (data != null)
                    {
                        DoubleVector thicknesses = new DoubleVector(data.length);
                        for (int kk = 0; kk < data.length; ++kk)
                        {
                            thicknesses.setAt(kk, data[kk].get(0));
                        }
                        p.setEdgeWeights(thicknesses);
                    }
                }
            }
            // the face set:
            childNode = XmlUtils.findChild(geos[i], "faceSet");
            if (childNode != null)
            {
                // Faces, edges and backfaces default to on. Face normals, arrows, colors, back
                // colors, smoothing, edge coloring, boundary and silhouette need an explicit show.
                boolean show = parseVisibility(childNode.getAttribute("face")
                ) != 0;
                p.setShowFaces(show);
                show = parseVisibility(childNode.getAttribute("edge")) != 0;
                p.setShowEdges(show);
                show = parseVisibility(childNode.getAttribute("normal"))
                        == 1;
                p.setShowFaceNormals(show);
                show = parseVisibility(childNode.getAttribute("normalArrow")
                ) == 1;
                p.setShowFaceCenters(show);
                show = parseVisibility(childNode.getAttribute("color"))
                        == 1;
                boolean colorFromPoints = parseVisibility(
                        childNode.getAttribute("colorFromPoints")) == 1;
                p.setShowFaceColors(show);
                p.setUseFaceSorting(colorFromPoints);
                // Face colors use the same fallback as line colors: colorFromPoints enables them
                // only when the color attribute is entirely absent.
                if (!show && colorFromPoints)
                {
                    // no color attribute given: enable face colors
                    if (parseVisibility(
                            childNode.getAttribute("color")) == -1)
                    {
                        p.setShowFaceColors(true);
                    }
                }
                show = parseVisibility(childNode.getAttribute("colorBackGlobal")
                ) == 1;
                p.setShowFaceFrames(show);
                show = parseVisibility(childNode.getAttribute("colorBackLocal"))
                        == 1;
                p.setShowFaceShadows(show);
                show = parseVisibility(childNode.getAttribute("colorSmooth")
                ) == 1;
                p.setColorSmooth(show);
                show = parseVisibility(childNode.getAttribute("colorEdge")) == 1;
                p.setColorEdge(show);
                show = parseVisibility(childNode.getAttribute("colorEdgeInduced"))
                        == 1;
                p.setEdgeColorInduced(show);
                // backface is kept in a local variable because it also decides, further down,
                // whether vertex normals are computed.
                boolean backface = parseVisibility(childNode.getAttribute("backface")
                ) != 0;
                p.setBackface(backface);
                show = parseVisibility(childNode.getAttribute("boundary")
                ) == 1;
                p.setShowSharpEdges(show);
                show = parseVisibility(childNode.getAttribute("silhouette")
                ) == 1;
                p.setSilhouette(show);
                show = parseVisibility(childNode.getAttribute("faceMark")) != 0;
                p.setShowFaceOutlines(show);
                p.setKind(33);
                // then 1..n child nodes are possible!!

                // -------------------------------- <faces>
                XmlElement fNode = XmlUtils.findChild(childNode, "faces"
                );
                if (fNode != null)
                {

                    IntVector[] iset = ConfigUtils.readIntVectors(fNode,
                            "f", descrTags);
                    if (iset != null)
                    {
                        // The face vertex count is set to -1 before the face count and index
                        // lists. The number of f rows becomes the face count, which the texture
                        // loop below depends on.
                        p.setFaceVertexCount(-1);
                        p.setFaceCount(iset.length);
                        p.setFaces(iset);
                    }
                    color = ConfigUtils.readColor(fNode, "color");
                    if (color != null)
                    {
                        p.setGlobalFaceColor(color);
                    }
                    color = ConfigUtils.readColor(fNode, "colorBack");
                    if (color != null)
                    {
                        p.setAxisColor(color);
                    }
                    color = ConfigUtils.readColor(fNode, "colorTag");
                    if (color != null)
                    {
                        p.setOutlineColor(color);
                    }
                    if (fNode.hasChild("creaseAngle"))
                    {
                        double size
                                = XmlUtils.getChildDouble(fNode, "creaseAngle");
                        // The creaseAngle value is passed to setFontSize.
                        p.setFontSize(size);
                    }
                    // label attributes
                    if (fNode.hasChild("labelAtt"))
                    {
                        XmlElement labEl = fNode.findDescendant("labelAtt");
                        IntVector labVec = readLabelAttributes(labEl);
                        if (labVec != null)
                        {
                            // The face label uses slot 3 and drives setShowFaceLabels.
                            p.setLabelLayout(3, labVec);
                            p.setShowFaceLabels(labVec.get(5) == 1);
                            String txt = labEl.getAttribute("name");
                            if (txt != null)
                            {
                                p.setLabelFontName(3, txt);
                                p.setLabelFontSize(3, labVec.get(6));
                                p.setLabelFontStyle(3, labVec.get(7));
                            }
                        }
                        if (labEl.hasChild("color"))
                        {
                            Color col = ConfigUtils.readColor(labEl,
                                    "color");
                            p.setColor(3, col);
                        }
                    }
                }
                // -------------------------------- <neighbours>
                fNode = XmlUtils.findChild(childNode, "neighbours");
                if (fNode != null)
                {
                    // Neighbour rows are stored only when at least one nb row is read.
                    IntVector[] iset = ConfigUtils.readIntVectors(fNode,
                            "nb", null);
                    if (iset != null)
                    {
                        p.setFaceAttributes(iset);
                    }
                }
                // -------------------------------- <edges>
                fNode = XmlUtils.findChild(childNode, "edges");
                if (fNode != null)
                {
                    IntVector[] iset = ConfigUtils.readIntVectors(fNode,
                            "e", null);
                    if (iset != null)
                    {
                        p.setEdgeIndices(iset);
                    }
                    if (fNode.hasChild("thickness"))
                    {
                        double size
                                = XmlUtils.getChildDouble(fNode, "thickness");
                        p.setEdgeWidth(size);
                    }
                    color = ConfigUtils.readColor(fNode, "color");
                    if (color != null)
                    {
                        p.setEdgeColor(color);
                    }
                    color = ConfigUtils.readColor(fNode, "colorTag");
                    if (color != null)
                    {
                        p.setEdgeHighlight(color);
                    }
                    // label attributes
                    XmlElement labEl = fNode.findDescendant("labelAtt");
                    if (labEl != null)
                    {
                        IntVector labVec = readLabelAttributes(labEl);
                        if (labVec != null)
                        {
                            p.setLabelLayout(1, labVec);
                            p.setShowEdgeIndices(
                                    labVec.get(5) == 1);
                            String txt = labEl.getAttribute("name");
                            if (txt != null)
                            {
                                p.setLabelFontName(1, txt);
                                p.setLabelFontSize(1, labVec.get(6));
                                p.setLabelFontStyle(1, labVec.get(7));
                            }
                        }
                        if (labEl.hasChild("color"))
                        {
                            Color col = ConfigUtils.readColor(labEl,
                                    "color");
                            p.setColor(1, col);
                        }
                    }
                }
                // -------------------------------- <colors>
                fNode = XmlUtils.findChild(childNode, "colors");
                if (fNode != null)
                {
                    Color[] col = ConfigUtils.readColors(fNode, "c"
                    );
                    if (col != null)
                    {
                        // Face colors from c children go to setFaceColors, and back colors
                        // below go to setFaceColorsExtra.
                        p.setFaceColors(col);
                    }
                }
                // -------------------------------- <colorsBack>
                fNode = XmlUtils.findChild(childNode, "colorsBack");
                if (fNode != null)
                {
                    Color[] col = ConfigUtils.readColors(fNode, "c"
                    );
                    if (col != null)
                    {
                        p.setFaceColorsExtra(col);
                    }
                }
                // -------------------------------- <normals>
                fNode = XmlUtils.findChild(childNode, "normals");
                if (fNode != null)
                {

                    // Face normals follow the same pattern as point normals: vectors first, then
                    // the optional thickness, length and color.
                    DoubleVector[] vec = ConfigUtils.readVectors(fNode,
                            "n", null);
                    if (vec != null)
                    {
                        p.setFaceNormals(vec);
                    }
                    if (fNode.hasChild("thickness"))
                    {
                        double size
                                = XmlUtils.getChildDouble(fNode, "thickness");
                        p.setPointRadius(size);
                    }
                    if (fNode.hasChild("length"))
                    {
                        double size = XmlUtils.getChildDouble(fNode, "length");
                        p.setEdgeRadius(size);
                    }
                    color = ConfigUtils.readColor(fNode, "color");
                    if (color != null)
                    {
                        p.setLabelColor(color);
                    }
                }
                else // no face normals
                {
                    // Without a normals element, vertex normals are computed when backface is
                    // explicitly off or the mesh requests normals, and then only in vertex normal
                    // mode 3. This runs after the faces element has been read into the mesh.
                    if (!backface || p.isSmoothShading())
                    {
                        if (p.getDim() == 3)
                        {
                            // compute the vertex normals
                            p.computeVertexNormals();
                        }
                    }
                }
                // -------------------------------- <textures>
                fNode = XmlUtils.findChild(childNode, "textures");
                // When a textures element exists, the texture attribute goes to setShowFaceTextures;
                // otherwise it goes to setShowVertexTextures. In both cases it defaults to off.
                boolean showTexture = parseVisibility(
                        childNode.getAttribute("texture")) == 1;
                if (fNode != null)
                {
                    p.setShowFaceTextures(showTexture);
                }
                else
                {
                    p.setShowVertexTextures(showTexture);
                }
                if (fNode != null)
                {
                    DoubleVector[] texVectors = ConfigUtils.readVectors(fNode,
                            "t", null);
                    int nf = p.getFaceCount();
                    // Texture vectors are assigned per face corner, in face order. The total count
                    // must equal the sum of the face sizes. Example: two triangles need exactly
                    // six t vectors.
                    if (texVectors != null && nf > 0)
                    {
                        // ensureFaceTextures is called before the face vertex fields are fetched, and
                        // faceTextures[ii][jj] is used with the same face and corner indices as the lists
                        // from getFaces.
                        p.ensureFaceTextures();
                        DoubleVector[][] faceTextures = p.getFaceTextures();
                        int ix = 0;
                        boolean complete = true;
                        IntVector[] faces = p.getFaces();
                        for (int ii = 0; ii < nf; ++ii)
                        {
                            int ns = faces[ii].size();
                            for (int jj = 0; jj < ns; ++jj)
                            {
                                // break leaves only the inner loop. Every later face then breaks
                                // at once as well, because ix stays at texVectors.length.
                                if (ix >= texVectors.length)
                                {
                                    complete = false;
                                    break;
                                }
                                faceTextures[ii][jj].copyFrom(texVectors[ix++]);
                            }
                        }
                        // With five vectors for two triangles the loop runs out and complete is
                        // false. With seven, ix ends at 6, which is not 7. Either mismatch clears
                        // the face textures.
                        if (!complete || ix != texVectors.length)
                        {
                            p.setFaceTextures(null);
                        }
                    }
                    // The image location is chosen as in the point set: a url child's text first,
                    // otherwise the image element's text.
                    XmlElement aNode = fNode.findDescendant("image");
                    if (aNode != null)
                    {
                        XmlElement urlNode = XmlUtils.findChild(aNode,
                                "url");
                        String url;
                        if (urlNode != null)
                        {
                            url = urlNode.getText();
                        }
                        else
                        {
                            url = aNode.getText();
                        }
                        String repeat = aNode.getAttribute("repeat");
                        if (repeat != null && !"no".equals(repeat))
                        {
                            ;
                        }
                        if (url != null)
                        {
                            p.setTextureName(url);
                        }
                    }
                    aNode = fNode.findDescendant("imageCoords");
                    if (aNode != null)
                    {
                        DoubleVector[] vec = ConfigUtils.readVectors(aNode,
                                "p", null);
                        if (vec != null)
                        {
                            p.setTextureBounds(vec);
                        }
                    }
                }
                // -------------------------------- <boundaries>
                fNode = XmlUtils.findChild(childNode, "boundaries");
                if (fNode != null)
                {
                    // The boundaries' thickness is stored through setShininess, their color
                    // through setGridBack and their colorTag through setGridOutline.
                    if (fNode.hasChild("thickness"))
                    {
                        double size
                                = XmlUtils.getChildDouble(fNode, "thickness");
                        p.setShininess(size);
                    }
                    color = ConfigUtils.readColor(fNode, "color");
                    if (color != null)
                    {
                        p.setGridBack(color);
                    }
                    color = ConfigUtils.readColor(fNode, "colorTag");
                    if (color != null)
                    {
                        p.setGridOutline(color);
                    }
                }
            }
            XmlElement[] vfNode = XmlUtils.getChildren(geos[i],
                    "vectorField");
            if (vfNode != null && vfNode.length > 0)
            {
                // The field count is set before the loop, so the per-index setters below receive
                // indices from 0 to count-1. Vector fields are enabled whenever at least one
                // exists.
                p.setVertexFieldCount(vfNode.length);
                p.setShowFields(true);
                for (int j = 0; j < vfNode.length; ++j)
                {
                    p.setFieldName(j,
                            vfNode[j].getAttribute("name"));
                    // A base of "element" sets the flag to true, any other value sets it to false,
                    // and a missing attribute leaves it unchanged.
                    String base = vfNode[j].getAttribute("base");
                    if (base != null)
                    {
                        p.setFieldOnFaces(j, base.equals("element"));
                    }
                    // Vectors and material default to on. Arrows and the color attribute default
                    // to off; the color attribute is passed to setFieldColored.
                    boolean vector
                            = parseVisibility(vfNode[j].getAttribute("vector")
                            ) != 0;
                    p.setFieldEnabled(j, vector);
                    boolean mat
                            = parseVisibility(vfNode[j].getAttribute("material")
                            ) != 0;
                    p.setFieldSelected(j, mat);
                    boolean arrow
                            = parseVisibility(vfNode[j].getAttribute("arrow")
                            ) == 1;
                    p.setFieldMarked(j, arrow);
                    boolean colored
                            = parseVisibility(vfNode[j].getAttribute("color")
                            ) == 1;
                    p.setFieldColored(j, colored);
                    XmlElement vecEl = XmlUtils.findChild(vfNode[j],
                            "vectors");
                    if (vecEl != null)
                    {
                        DoubleVector[] dats = ConfigUtils.readVectors(vecEl,
                                "v", descrTags);
                        if (dats != null)
                        {
                            // The field is sized from the row count and the first vector's
                            // dimension before the vectors are stored. An empty list skips both
                            // steps.
                            int nv = dats.length;
                            if (nv > 0)
                            {
                                p.setVertexField(j, nv, dats[0].size());
                                p.setFieldValues(j, dats);
                            }
                        }
                        // The thickness goes to setFieldScale, the length to setFieldWeight
                        // and the color to setFieldColor, each for field j.
                        if (vecEl.hasChild("thickness"))
                        {
                            double size
                                    = XmlUtils.getChildDouble(vecEl, "thickness");
                            p.setFieldScale(j, size);
                        }
                        if (vecEl.hasChild("length"))
                        {
                            double size = XmlUtils.getChildDouble(vecEl, "length");
                            p.setFieldWeight(j, size);
                        }
                        Color col = ConfigUtils.readColor(vecEl, "color");
                        if (col != null)
                        {
                            p.setFieldColor(j, col);
                        }
                    }
                    XmlElement colorNode = XmlUtils.findChild(vfNode[j],
                            "colors");
                    if (colorNode != null)
                    {
                        // Colors for field j come from its own c children and are stored through
                        // setFieldColors.
                        Color[] col = ConfigUtils.readColors(colorNode,
                                "c");
                        if (col != null)
                        {
                            p.setFieldColors(j, col);
                        }
                    }
                }
            } // vector fields child node

            //------------------------------ <primitive>
            XmlElement primEl = XmlUtils.findChild(geos[i], "primitive");
            if (primEl != null)
            {
                ;
            }
            // transformation attributes
            XmlElement trEl = geos[i].findDescendant("transform");
            if (trEl != null)
            {
                // The model matrix is set only when the modelMat child exists and can be read.
                if (trEl.hasChild("modelMat"))
                {
                    PdMatrix trM = ConfigUtils.readMatrix(trEl, "modelMat");
                    if (trM != null)
                    {
                        p.setTransformMatrix(trM);
                    }
                }
                XmlElement ambientEl = trEl.findDescendant("ambient");
                if (ambientEl != null)
                {
                    String dimText = ambientEl.getAttribute("dim");
                    String geotype = ambientEl.getAttribute("space");
                    String projection = ambientEl.getAttribute("projection");
                    // All three attributes are needed before shape type and joint mode are set. If
                    // any of them is missing, this block is skipped, but the ambient matrices
                    // below are still read.
                    if (geotype != null && dimText != null && projection != null)
                    {
                        int dim = Integer.parseInt(dimText);
                        // Each space and dimension pair maps to its own shape type. For example,
                        // euclidean 3 gives 3, spherical 3 gives 4 and hyperbolic 3 gives 5. Any
                        // unsupported dimension or projection returns null for the whole parse.
                        if (geotype.equalsIgnoreCase("euclidean"))
                        {
                            if (dim == 1)
                            {
                                p.setStyle(0);
                            }
                            else if (dim == 2)
                            {
                                p.setStyle(1);
                            }
                            else if (dim == 3)
                            {
                                p.setStyle(3);
                            }
                            else if (dim == 4)
                            {
                                p.setStyle(6);
                            }
                            else if (dim == 5)
                            {
                                p.setStyle(9);
                            }
                            else
                            {
                                return null; // unknown dim
                            }
                            // Euclidean and spherical spaces accept only parallel (0) and
                            // stereographic (1), compared case-insensitively.
                            if (projection.equalsIgnoreCase("parallel"))
                            {
                                p.setLayer(0);
                            }
                            else if (projection.equalsIgnoreCase("stereographic"))
                            {
                                p.setLayer(1);
                            }
                            else
                            {
                                return null; // unknown projection
                            }
                        }
                        else if (geotype.equalsIgnoreCase("spherical"))
                        {
                            // Spherical space accepts dimensions 2 to 5; dimension 1 is rejected.
                            if (dim == 2)
                            {
                                p.setStyle(2);
                            }
                            else if (dim == 3)
                            {
                                p.setStyle(4);
                            }
                            else if (dim == 4)
                            {
                                p.setStyle(7);
                            }
                            else if (dim == 5)
                            {
                                p.setStyle(10);
                            }
                            else
                            {
                                return null; // unknown dim
                            }
                            if (projection.equalsIgnoreCase("parallel"))
                            {
                                p.setLayer(0);
                            }
                            else if (projection.equalsIgnoreCase("stereographic"))
                            {
                                p.setLayer(1);
                            }
                            else
                            {
                                return null; // unknown projection
                            }
                        }
                        else if (geotype.equalsIgnoreCase("hyperbolic"))
                        {
                            // Hyperbolic space accepts only dimensions 3 to 5 and four
                            // projections: parallel, poincare, klein and uhs, giving joint modes 0
                            // to 3.
                            if (dim == 3)
                            {
                                p.setStyle(5);
                            }
                            else if (dim == 4)
                            {
                                p.setStyle(8);
                            }
                            else if (dim == 5)
                            {
                                p.setStyle(11);
                            }
                            else
                            {
                                return null; // unknown dim
                            }
                            if (projection.equalsIgnoreCase("parallel"))
                            {
                                p.setLayer(0);
                            }
                            else if (projection.equalsIgnoreCase("poincare"))
                            {
                                p.setLayer(1);
                            }
                            else if (projection.equalsIgnoreCase("klein"))
                            {
                                p.setLayer(2);
                            }
                            else if (projection.equalsIgnoreCase("uhs"))
                            {
                                p.setLayer(3);
                            }
                            else
                            {
                                return null; // unknown projection
                            }
                        }
                        else if (geotype.equalsIgnoreCase("lorentz"))
                        {
                            // A lorentz space rejects the whole document, not just this geometry.
                            return null; // not supported
                        }
                        else
                        {
                            return null; // unknown geometry
                        }
                    }
                    // The ambient matrix and its inverse are stored together, and only when both
                    // can be read.
                    PdMatrix ambM = ConfigUtils.readMatrix(ambientEl, "ambientMat");
                    PdMatrix invAmbM = ConfigUtils.readMatrix(ambientEl,
                            "ambientInvMat");
                    if (ambM == null || invAmbM == null)
                    {
                        ;
                    }
                    else
                    {
                        p.setCtrlPoints(ambM, invAmbM);
                    }
                }
            }
        } // <geometry> loop
        // This is reached only when no geometry triggered an early return, so every entry of res
        // holds a fully processed mesh.
        return res;
    }
}
