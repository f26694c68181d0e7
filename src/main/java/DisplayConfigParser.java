/*
 * Reads a display configuration from an XML source into an array of SceneSettings, one entry per
 * display child of the root element. parseSource opens a reader from a source string and passes it
 * to parseReader, which parses it into a document and hands that to parseDocument; a null at any
 * of these stages makes the caller get null. parseDocument reads the document-wide version, type,
 * title, authors and abstract once, then fills a fresh SceneSettings for each display from its
 * attributes and its optional axes, bndbox, clipRange, cameras, lights, transform, background,
 * foreground and window children. Many on/off attributes go through applyShowFlag and
 * attributeEquals, which compare case-insensitively against words such as show and hide.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.io.BufferedReader;
import java.io.IOException;

/**
 * Declares no fields, so an instance carries no state between calls and the same parser can be
 * reused for several sources.
 */
public final class DisplayConfigParser {
  
  /**
   * Compares case-insensitively and treats a null value as no match, so "SHOW" matches "show" but
   * a missing value never matches anything.
   */
  public static boolean valueEquals(String value, String expected) {
    if (value == null || !value.equalsIgnoreCase(expected)) {
      return false;
    }
    return true;
  }
    
  /**
   * A missing attribute gives false; callers use this both directly, for settings that are off
   * unless "show", and negated, for settings that are on unless "hide".
   */
  public static boolean attributeEquals(XmlElement element, String name, String expected) {
    return valueEquals(element.getAttribute(name), expected);
  }
  
  /**
   * Returns null for a null reader, for input ConfigUtils cannot parse, or when parseDocument
   * rejects the document; otherwise it returns the scene array unchanged.
   */
  public SceneSettings[] parseReader(BufferedReader reader) {
    if (reader == null) {
      return null;
    }
    XmlUtils doc = ConfigUtils.parseXml(reader);
    if (doc == null) {
      return null;
    }else{
      SceneSettings[] scenes;
      scenes = parseDocument(doc);
      if (scenes == null) {
        return null;
      }else{
          return scenes;
      }
    }
  }
  
  /**
   * The reader is closed after parsing whether or not parsing produced scenes, and an IOException
   * from close is discarded so the parsed result is still returned.
   */
  public SceneSettings[] parseSource(String source) {
    BufferedReader reader = ConfigUtils.openReader(source);
    if (reader == null) {
      return null;
    }else{
      SceneSettings[] settingsList;
      settingsList = parseReader(reader);
      try {
        reader.close();
      }
      catch (IOException e) {
      
      }
      return settingsList;
    }
  }
  
  /**
   * Returns null, not an empty array, when the root is missing, the root is not named jv-disp (any
   * letter case), there is no displays element, or that element has no display children.
   */
  public SceneSettings[] parseDocument(XmlUtils doc) {
    XmlElement root = doc.getRoot();
    if (root == null) {
      return null;
    }
    if (root.getName() == null || !root.getName().equalsIgnoreCase("jv-disp")) {
      return null;
    }
    // Compares the dtd version of the document with the supported one; the result is not used.
    XmlElement[] metaList = XmlUtils.getChildren(root, "meta");
    if (metaList != null && metaList.length > 0) {
      for (int iMeta = 0; iMeta < metaList.length; iMeta++) {
        String dtd = metaList[iMeta].getAttribute("dtd");
        if (dtd != null) {
          String[] dtdParts = StringUtils.split(dtd, '.');
          if (dtdParts != null && dtdParts.length > 0) {
            // Each dot-separated part must be a decimal integer; a part such as "x" in "1.x" makes
            // Integer.parseInt throw NumberFormatException, which is not caught here and ends the
            // whole parse.
            int[] dtdInts = new int[dtdParts.length];
            for (int i = 0; i < dtdParts.length; i++) {
              dtdInts[i] = Integer.parseInt(dtdParts[i]);
            }
            int[] curDtd = AppEnvironment.getDtdVersion(12);
            // Math.min(1, ...) limits the comparison to the first component, so for a dtd of "1.2"
            // only 1 is checked against curDtd[0].
            for (int i = 0; i < Math.min(1, dtdParts.length); i++) {
              if (curDtd[i] != dtdInts[i]) {
                if (curDtd[i] > dtdInts[i]) {
                  
                }
                break;
              }
            }
          }
        }
      }
    }
    
    String version;
    String type;
    String title;
    String abstractText;
    AuthorList authorList = null;
    // Without a version element the scenes get version "0.0" and type "dump"; with one, the type
    // is whatever the type attribute holds, possibly null.
    XmlElement versionElement = XmlUtils.findChild(root, "version");
    if (versionElement == null) {
      version = "0.0";
      type = "dump";
    }else{
      version = versionElement.getText();
      type = versionElement.getAttribute("type");
    }
    title = XmlUtils.getChildText(root, "title");
    // One AuthorList is built for the whole document and the same reference is handed to every
    // scene below.
    XmlElement authorsElement = XmlUtils.findChild(root, "authors");
    if (authorsElement != null) {
      authorList = new AuthorList();
      authorList.parseElement(authorsElement);
    }
    // The abstract is looked up under description when that element exists, and only otherwise
    // directly under the root.
    XmlElement descElement = XmlUtils.findChild(root, "description");
    if (descElement != null) {
      abstractText = XmlUtils.getChildText(descElement, "abstract");
    }else{
      abstractText = XmlUtils.getChildText(root, "abstract");
    }
    XmlElement displaysElement = XmlUtils.findChild(root, "displays");
    if (displaysElement == null) {
      return null;
    }
    // Shared label pair passed to ConfigUtils.getVector for every camera and light position and
    // interest.
    String[] labels = {"tag","name"};
    XmlElement[] displayList = XmlUtils.getChildren(displaysElement, "display");
    if (displayList == null || displayList.length == 0) {
      return null;
    }
    SceneSettings[] out = new SceneSettings[displayList.length];
    for (int i = 0; i < displayList.length; i++) {
      out[i] = new SceneSettings();
      out[i].onName(version);
      out[i].onStatus(type);
      out[i].onEvent(authorList);
      out[i].onTitle(abstractText);
      String name = displayList[i].getAttribute("name");
      // The document title, when present, is the label of every scene; only without a title does
      // each scene take its own display name as label.
      if (title != null) {
        out[i].setLabel(title);
      }else{
        out[i].setLabel(name);
      }
      out[i].setName(name);
      // Each attribute below maps to one numbered flag; a missing attribute leaves that flag
      // unchanged, "show" in any case sets it, and any other value clears it.
      applyShowFlag(out[i], 1, displayList[i].getAttribute("antiAlias"));
      applyShowFlag(out[i], 4, displayList[i].getAttribute("autoRotate"));
      applyShowFlag(out[i], 5, displayList[i].getAttribute("axes"));
      applyShowFlag(out[i], 6, displayList[i].getAttribute("axesLabel"));
      applyShowFlag(out[i], 11, displayList[i].getAttribute("border"));
      applyShowFlag(out[i], 12, displayList[i].getAttribute("boundingBox"));
      applyShowFlag(out[i], 13, displayList[i].getAttribute("center"));
      applyShowFlag(out[i], 34, displayList[i].getAttribute("copyright"));
      applyShowFlag(out[i], 14, displayList[i].getAttribute("cross"));
      applyShowFlag(out[i], 15, displayList[i].getAttribute("depthcue"));
      applyShowFlag(out[i], 16, displayList[i].getAttribute("doubleBuffer"));
      applyShowFlag(out[i], 17, displayList[i].getAttribute("drawing"));
      applyShowFlag(out[i], 18, displayList[i].getAttribute("edgeAura"));
      applyShowFlag(out[i], 20, displayList[i].getAttribute("frame"));
      applyShowFlag(out[i], 21, displayList[i].getAttribute("info"));
      applyShowFlag(out[i], 23, displayList[i].getAttribute("magnet"));
      applyShowFlag(out[i], 24, displayList[i].getAttribute("single"));
      applyShowFlag(out[i], 25, displayList[i].getAttribute("sorting"));
      applyShowFlag(out[i], 33, displayList[i].getAttribute("title"));
      applyShowFlag(out[i], 26, displayList[i].getAttribute("visible"));
      applyShowFlag(out[i], 27, displayList[i].getAttribute("xyGrid"));
      applyShowFlag(out[i], 28, displayList[i].getAttribute("xzGrid"));
      applyShowFlag(out[i], 29, displayList[i].getAttribute("yzGrid"));
      applyShowFlag(out[i], 30, displayList[i].getAttribute("zBuffer"));
      // 3dLook and thickLook feed the same flag 37; thickLook is applied second, so when both
      // attributes are present thickLook decides the result.
      String look3d = displayList[i].getAttribute("3dLook");
      if (look3d != null) {
        applyShowFlag(out[i], 37, look3d);
      }
      applyShowFlag(out[i], 37, displayList[i].getAttribute("thickLook"));
      applyShowFlag(out[i], 38, displayList[i].getAttribute("adaptiveSize"));
      XmlElement axesElement = XmlUtils.findChild(displayList[i], "axes");
      if (axesElement != null) {
        String flagStr = axesElement.getAttribute("longHash");
        // Only a string of exactly six characters is used; after lower-casing, each 't' gives true
        // and any other character false, so "TtfFtf" yields true, true, false, false, true, false.
        if (flagStr != null && flagStr.length() == 6) {
          boolean[] flags = new boolean[6];
          flagStr = flagStr.toLowerCase();
          int iFlag = 0;
          do {
            flags[iFlag] = flagStr.charAt(iFlag) == 't';
          }
          while (++iFlag < 6);
          out[i].setFlags(flags);
        }
        String dim = axesElement.getAttribute("dim");
        int iDim = 3;
        // Any dim other than "2", including a missing one, leaves the axes three-dimensional.
        if (dim != null && dim.equalsIgnoreCase("2")) {
          iDim = 2;
        }
        String axesVisible = axesElement.getAttribute("visible");
        if (axesVisible != null && axesVisible.equalsIgnoreCase("show")) {
          // This can only switch flag 5 on, after the display-level axes attribute was applied; a
          // value other than "show" keeps whatever that attribute set.
          out[i].applyFlag(5, true);
        }
        String axesAutoConfigure = axesElement.getAttribute("autoConfigure");
        if (axesAutoConfigure != null && axesAutoConfigure.equalsIgnoreCase("hide")) {
          // Only "hide" has an effect here, clearing flag 41; any other value leaves it as it was.
          out[i].applyFlag(41, false);
        }
        String axesType = axesElement.getAttribute("type");
        if (axesType != null) {
          String axesSpan = axesElement.getAttribute("span");
          // A type without a span behaves as span "xy".
          if (axesSpan == null) {
            axesSpan = "xy";
          }
          // Axis index by type and dimension: bndbox gives 9 in 2D and 2 in 3D, center gives 0 in
          // 3D, corner gives 1 in 3D; an unknown type sets nothing.
          if (axesType.equalsIgnoreCase("bndbox")) {
            if (iDim == 2) {
              out[i].setAxisIndex(9);
            }else{
              out[i].setAxisIndex(2);
            }
            
          }else if (axesType.equalsIgnoreCase("center")) {
            if (iDim == 2) {
              // In 2D the span picks 3, 4 or 5 for xy, yz or zx; any other span leaves the axis
              // index unchanged.
              if (axesSpan.equalsIgnoreCase("xy")) {
                out[i].setAxisIndex(3);
              }else if (axesSpan.equalsIgnoreCase("yz")) {
                out[i].setAxisIndex(4);
              }else if (axesSpan.equalsIgnoreCase("zx")) {
                out[i].setAxisIndex(5);
              }
              
            }else{
              out[i].setAxisIndex(0);
            }
            
          }else if (axesType.equalsIgnoreCase("corner")) {
            if (iDim == 2) {
              // Same pattern for corner axes, shifted to 6, 7 and 8.
              if (axesSpan.equalsIgnoreCase("xy")) {
                out[i].setAxisIndex(6);
              }else if (axesSpan.equalsIgnoreCase("yz")) {
                out[i].setAxisIndex(7);
              }else if (axesSpan.equalsIgnoreCase("zx")) {
                out[i].setAxisIndex(8);
              }

            }else{
              out[i].setAxisIndex(1);
            }
          }
        }
        XmlElement[] rulerList = XmlUtils.getChildren(axesElement, "ruler");
        if (rulerList != null) {
          int rulerCount = rulerList.length;
          // The ruler count is set before the per-index setters that follow use rulers 0 to
          // rulerCount-1.
          out[i].setRulerCount(rulerCount);
          for (int iRuler = 0; iRuler < rulerCount; iRuler++) {
            String rulerName = rulerList[iRuler].getAttribute("name");
            if (rulerName != null) {
              out[i].setRulerName(iRuler, rulerName);
            }
            String rulerMode = rulerList[iRuler].getAttribute("mode");
            if (rulerMode != null) {
              if (rulerMode.equalsIgnoreCase("fixed")) {
                out[i].setRulerMode(iRuler, 0);
              }else if (rulerMode.equalsIgnoreCase("partitioned")) {
                out[i].setRulerMode(iRuler, 1);
              }
            }
            // Label and both hash settings are off unless "show"; numbers, major ticks, minor
            // ticks and visibility are on unless "hide", so a ruler with no attributes shows
            // numbers and ticks but no label.
            out[i].setRulerLabelVisible(iRuler, attributeEquals(rulerList[iRuler], "label", "show"));
            out[i].setRulerNumbersVisible(iRuler, !attributeEquals(rulerList[iRuler], "numbers", "hide"));
            out[i].setRulerNormalHashes(iRuler, attributeEquals(rulerList[iRuler], "hashsNormal", "show"));
            out[i].setRulerUpHashes(iRuler, attributeEquals(rulerList[iRuler], "hashsUp", "show"));
            out[i].setRulerMajorTicks(iRuler, !attributeEquals(rulerList[iRuler], "ticksMajor", "hide"));
            out[i].setRulerMinorTicks(iRuler, !attributeEquals(rulerList[iRuler], "ticksMinor", "hide"));
            out[i].setRulerVisible(iRuler, !attributeEquals(rulerList[iRuler], "visible", "hide"));
            Color color = ConfigUtils.readColor(rulerList[iRuler], "color");
            if (color != null) {
              out[i].setRulerColor(iRuler, color);
            }
            double thickness = XmlUtils.getChildDouble(rulerList[iRuler], "thickness");
            // A thickness of exactly 0.0 leaves the ruler thickness untouched.
            if (thickness != 0.0) {
              out[i].setRulerThickness(iRuler, thickness);
            }
          }
        }
      }
      XmlElement bndboxElement = XmlUtils.findChild(displayList[i], "bndbox");
      if (bndboxElement != null) {
        String bndboxVisible = bndboxElement.getAttribute("visible");
        if (bndboxVisible != null && bndboxVisible.equalsIgnoreCase("show")) {
          // Like the axes element, this only switches flag 12 on and never clears what the display
          // attribute set.
          out[i].applyFlag(12, true);
        }
        Color color = ConfigUtils.readColor(bndboxElement, "color");
        if (color != null) {
          out[i].setBoundingBoxColor(color);
        }
        double thickness = XmlUtils.getChildDouble(bndboxElement, "thickness");
        if (thickness != 0.0) {
          out[i].setBoundingBoxThickness(thickness);
        }
      }
      XmlElement clipRangeElement = XmlUtils.findChild(displayList[i], "clipRange");
      if (clipRangeElement != null) {
        // The position of a letter in "XYZ" gives the axis index; the lookup is case-sensitive.
        String typeOrder = new String("XYZ");
        String select = clipRangeElement.getAttribute("select");
        if (select != null) {
          // "Y" selects 1 and "Z" selects 2, while an unmatched value such as "y" falls back to 0.
          int selIndex = typeOrder.indexOf(select);
          if (selIndex < 0) {
            selIndex = 0;
          }
          out[i].setFocusIndex(selIndex);
        }
        String clipRangeVisible = clipRangeElement.getAttribute("visible");
        if (clipRangeVisible != null && clipRangeVisible.equalsIgnoreCase("show")) {
          out[i].applyFlag(36, true);
        }
        XmlElement[] rangeList = XmlUtils.getChildren(clipRangeElement, "range");
        if (rangeList != null && rangeList.length > 0) {
          for (int j = 0; j < rangeList.length; j++) {
            // A missing or unmatched type uses the range's own position, so a third range with
            // type "w" is applied to axis 2.
            int axisType = rangeList[j].getAttribute("type") == null ? -1 : typeOrder.indexOf(rangeList[j].getAttribute("type"));
            if (axisType < 0) {
              axisType = j;
            }
            DoubleVector range = ConfigUtils.getVector(rangeList[j], null);
            // Only vectors with exactly two entries are applied; any other size is skipped without
            // notice.
            if (range != null && range.size() == 2) {
              out[i].setClipRange(axisType, range.data);
            }
          }
        }
      }
      XmlElement camerasElement = XmlUtils.findChild(displayList[i], "cameras");
      if (camerasElement != null) {
        String viewSelection = camerasElement.getAttribute("select");
        int selView = -1;
        // For a view name N, both "N" and "N Projection" select it; a missing select attribute
        // never equals a name, so it ends at index 0 like an unknown one.
        for (int j = 0; j < ViewController.viewNames.length; j++) {
          if (ViewController.viewNames[j].equals(viewSelection)) {
            selView = j;
            break;
          }else if (new StringBuffer().append(ViewController.viewNames[j]).append(" Projection").toString().equals(viewSelection)) {
          
            selView = j;
            break;
          }
        }
        if (selView == -1) {
          selView = 0;
        }
        // A cameras element always sets the selected view mode, to 0 when nothing matched.
        out[i].setSelectedViewMode(selView);
        XmlElement[] cameraList = XmlUtils.getChildren(camerasElement, "camera");
        if (cameraList != null) {
          // The camera count is set before the per-camera setters indexed by k.
          out[i].setCameraCount(cameraList.length);
          for (int k = 0; k < cameraList.length; k++) {
            String cameraLabel = cameraList[k].getAttribute("name");
            if (cameraLabel != null) {
              out[i].setCameraName(k, cameraLabel);
            }
            String viewType = cameraList[k].getAttribute("projection");
            int iViewType = -1;
            // Same name matching as for the selected view, applied to each camera's projection
            // attribute, with 0 as fallback.
            for (int q = 0; q < ViewController.viewNames.length; q++) {
              if (ViewController.viewNames[q].equals(viewType)) {
                iViewType = q;
                break;
              }else if (new StringBuffer().append(ViewController.viewNames[q]).append(" Projection").toString().equals(viewType)) {
              
                iViewType = q;
                break;
              }
            }
            if (iViewType == -1) {
              iViewType = 0;
            }
            out[i].setCameraViewMode(k, iViewType);
            DoubleVector position = ConfigUtils.getVector(cameraList[k], "position", labels);
            if (position != null) {
              out[i].setEyePosition(k, position);
            }
            DoubleVector interest = ConfigUtils.getVector(cameraList[k], "interest", labels);
            if (interest != null) {
              out[i].setInterest(k, interest);
            }
            double fov = XmlUtils.getChildDouble(cameraList[k], "fieldOfView");
            // A field of view of exactly 53.13 is turned into 0.0, which gives a perspective of
            // 2*tan(0) = 0.
            if (fov == 53.13) {
              fov = 0.0;
            }
            // For example, a 90 degree field of view gives 2*tan(45°) = 2.0, and 60 degrees gives
            // about 1.1547.
            out[i].setPerspective(k, 2.0 * Math.tan(Math.toRadians(fov) / 2.0)); // the camera's perspective: 1/eye distance
            double camRoll = XmlUtils.getChildDouble(cameraList[k], "roll");
            if (camRoll != 0.0) {
              out[i].setRoll(k, camRoll);
            }
            XmlElement clippingElement = XmlUtils.findChild(cameraList[k], "clipping");
            // Clipping is only switched on, never off, here, and near and far values of 0.0 leave
            // the planes unchanged.
            if (clippingElement != null) {
              String enable = clippingElement.getAttribute("enable");
              if (enable != null && enable.equalsIgnoreCase("show")) {
                out[i].setClippingEnabled(k, true);
              }
              double nearPlane = XmlUtils.getChildDouble(cameraList[k], "near");
              if (nearPlane != 0.0) {
                out[i].setNearClip(k, nearPlane);
              }
              double farPlane = XmlUtils.getChildDouble(cameraList[k], "far");
              if (farPlane != 0.0) {
                out[i].setFarClip(k, farPlane);
              }
            }
          }
        }
      }
      XmlElement lightsElement = XmlUtils.findChild(displayList[i], "lights");
      if (lightsElement != null) {
        String lightModel = lightsElement.getAttribute("lightingModel");
        if (lightModel != null) {
          out[i].setLightingModelName(lightModel);
        }
        String currentLight = lightsElement.getAttribute("select");
        if (currentLight != null) {
          // The select value must be a decimal integer; anything else throws NumberFormatException
          // from Integer.parseInt, which is not caught.
          out[i].setSelectedLight(Integer.parseInt(currentLight));
        }
        XmlElement[] lightList = XmlUtils.getChildren(lightsElement, "light");
        if (lightList != null) {
          // The light count is set before the per-light setters indexed by k.
          out[i].setLightCount(lightList.length);
          for (int k = 0; k < lightList.length; k++) {
            String lightName = lightList[k].getAttribute("name");
            if (lightName != null) {
              out[i].setLightName(k, lightName);
            }
            String lightType = lightList[k].getAttribute("type");
            if (lightType != null) {
              // Light type codes 0 to 6 follow ambient, direction, point, spot, shadow, head, sky;
              // an unknown or missing type falls back to 1, the same code as direction.
              if (lightType.equalsIgnoreCase("ambient")) {
              
                out[i].setLightType(k, 0);
              
              }else if (lightType.equalsIgnoreCase("direction")) {
              
                out[i].setLightType(k, 1);
              
              }else if (lightType.equalsIgnoreCase("point")) {
              
                out[i].setLightType(k, 2);
              
              }else if (lightType.equalsIgnoreCase("spot")) {
              
                out[i].setLightType(k, 3);
              
              }else if (lightType.equalsIgnoreCase("shadow")) {
              
                out[i].setLightType(k, 4);
              
              }else if (lightType.equalsIgnoreCase("head")) {
              
                out[i].setLightType(k, 5);
              
              }else if (lightType.equalsIgnoreCase("sky")) {
              
                out[i].setLightType(k, 6);
              
              }else{
                out[i].setLightType(k, 1);
              }
              
            }else{
              out[i].setLightType(k, 1);
            }
            String lightSwitch = lightList[k].getAttribute("switch");
            // A light is on unless its switch attribute holds a value other than "on", so a light
            // without the attribute is on.
            if (lightSwitch == null || lightSwitch.equalsIgnoreCase("on")) {
            
              out[i].setLightOn(k, true);
            
            }else{
              out[i].setLightOn(k, false);
            }
            String lightVisible = lightList[k].getAttribute("visible");
            // Unlike switch, visibility defaults to false when the attribute is missing.
            if (lightVisible != null && lightVisible.equalsIgnoreCase("show")) {
            
              out[i].setLightVisible(k, true);
            
            }else{
              out[i].setLightVisible(k, false);
            }
            DoubleVector position = ConfigUtils.getVector(lightList[k], "position", labels);
            if (position != null) {
              out[i].setLightPosition(k, position);
            }
            DoubleVector interest = ConfigUtils.getVector(lightList[k], "interest", labels);
            if (interest != null) {
              out[i].setLightInterest(k, interest);
            }
            Color color = ConfigUtils.readColor(lightList[k], "color");
            if (color != null) {
              out[i].setLightColor(k, color);
            }
            // Intensity is set for every light, even when the child is absent, using whatever
            // getChildDouble returns in that case.
            out[i].setLightIntensity(k, XmlUtils.getChildDouble(lightList[k], "intensity"));
            // Exponent is applied only when the child exists, so a missing exponent keeps the
            // light's current value rather than the reader's fallback.
            if (lightList[k].hasChild("exponent")) {
              out[i].setLightExponent(k, XmlUtils.getChildDouble(lightList[k], "exponent"));
            }
          }
        }
      }
      XmlElement transformElement = XmlUtils.findChild(displayList[i], "transform");
      if (transformElement != null) {
        String objectTransformMode = transformElement.getAttribute("majorMode");
        if (objectTransformMode != null) {
          // Major modes: rotate 0, scale 1, translate 3, translate-z 4, pick 5, initial 6,
          // rotate-xy 17; an unrecognised value sets nothing.
          if (objectTransformMode.equalsIgnoreCase("rotate")) {
          
            out[i].setMajorMode(0);
          
          }else if (objectTransformMode.equalsIgnoreCase("rotate-xy")) {
          
            out[i].setMajorMode(17);
          
          }else if (objectTransformMode.equalsIgnoreCase("scale")) {
          
            out[i].setMajorMode(1);
          
          }else if (objectTransformMode.equalsIgnoreCase("translate")) {
          
            out[i].setMajorMode(3);
          
          }else if (objectTransformMode.equalsIgnoreCase("translate-z")) {
          
            out[i].setMajorMode(4);
          
          }else if (objectTransformMode.equalsIgnoreCase("initial")) {
          
            out[i].setMajorMode(6);
          
          }else if (objectTransformMode.equalsIgnoreCase("pick")) {
          
            out[i].setMajorMode(5);
          }
        }
        String usesLocalTransform = transformElement.getAttribute("localTransform");
        if (usesLocalTransform != null && usesLocalTransform.equalsIgnoreCase("show")) {
        
          out[i].applyFlag(31, true);
        }
        String selectOnDisplay = transformElement.getAttribute("directSelect");
        if (selectOnDisplay != null && selectOnDisplay.equalsIgnoreCase("show")) {
        
          out[i].applyFlag(32, true);
        }
        String transformTarget = transformElement.getAttribute("mode");
        if (transformTarget != null) {
          // Transform kinds: camera 0, model 1, ambient 2; other values leave the kind unchanged.
          if (transformTarget.equalsIgnoreCase("camera")) {
          
            out[i].setTransformKind(0);
          
          }else if (transformTarget.equalsIgnoreCase("model")) {
          
            out[i].setTransformKind(1);
          
          }else if (transformTarget.equalsIgnoreCase("ambient")) {
          
            out[i].setTransformKind(2);
          }
        }
      }
      XmlElement backgroundElement = XmlUtils.findChild(displayList[i], "background");
      if (backgroundElement != null) {
        Color color = ConfigUtils.readColor(backgroundElement, "color");
        if (color != null) {
          out[i].setBackgroundColor(color);
        }
        String backgroundImageVisible = backgroundElement.getAttribute("image");
        // Unlike applyShowFlag, this sets flag 10 in both directions, so a background element
        // without an image attribute clears it.
        if (backgroundImageVisible != null && backgroundImageVisible.equalsIgnoreCase("show")) {
        
          out[i].applyFlag(10, true);
        
        }else{
          out[i].applyFlag(10, false);
        }
        String backgroundImageFit = backgroundElement.getAttribute("imageFit");
        if (backgroundImageFit != null) {
          // Fit codes: center 0, fit 1, resize 2, tesselate 3; other values leave the current
          // setting.
          if (backgroundImageFit.equalsIgnoreCase("center")) {
          
            out[i].setGridSize(0);
          
          }else if (backgroundImageFit.equalsIgnoreCase("fit")) {
          
            out[i].setGridSize(1);
          
          }else if (backgroundImageFit.equalsIgnoreCase("resize")) {
          
            out[i].setGridSize(2);
          
          }else if (backgroundImageFit.equalsIgnoreCase("tesselate")) {
          
            out[i].setGridSize(3);
          }
          
        }
        XmlElement backgroundImageElement = XmlUtils.findChild(backgroundElement, "image");
        if (backgroundImageElement != null) {
          // The image name is the text of the url child nested inside the image child; the image
          // attribute above only controls the flag.
          XmlElement backgroundImageUrlElement = XmlUtils.findChild(backgroundImageElement, "url");
          if (backgroundImageUrlElement != null) {
            out[i].setBackgroundImageName(backgroundImageUrlElement.getText());
          }
        }
      }
      XmlElement foregroundElement = XmlUtils.findChild(displayList[i], "foreground");
      if (foregroundElement != null) {
        Color color = ConfigUtils.readColor(foregroundElement, "color");
        if (color != null) {
          out[i].setForegroundColor(color);
        }
        String foregroundImageVisible = foregroundElement.getAttribute("image");
        // Flag 19 is likewise set both ways, so a foreground element without an image attribute
        // clears it.
        if (foregroundImageVisible != null && foregroundImageVisible.equalsIgnoreCase("show")) {
        
          out[i].applyFlag(19, true);
        
        }else{
          out[i].applyFlag(19, false);
        }
        String foregroundImageFit = foregroundElement.getAttribute("imageFit");
        if (foregroundImageFit != null) {
          // Same fit codes as the background: center 0, fit 1, resize 2, tesselate 3.
          if (foregroundImageFit.equalsIgnoreCase("center")) {
          
            out[i].setForegroundImageFit(0);
          
          }else if (foregroundImageFit.equalsIgnoreCase("fit")) {
          
            out[i].setForegroundImageFit(1);
          
          }else if (foregroundImageFit.equalsIgnoreCase("resize")) {
          
            out[i].setForegroundImageFit(2);
          
          }else if (foregroundImageFit.equalsIgnoreCase("tesselate")) {
          
            out[i].setForegroundImageFit(3);
          }
          
        }
        XmlElement foregroundImageElement = XmlUtils.findChild(foregroundElement, "image");
        if (foregroundImageElement != null) {
          XmlElement foregroundImageUrlElement = XmlUtils.findChild(foregroundImageElement, "url");
          if (foregroundImageUrlElement != null) {
            out[i].setForegroundImageName(foregroundImageUrlElement.getText());
          }
        }
      }
      XmlElement windowElement = XmlUtils.findChild(displayList[i], "window");
      if (windowElement != null) {
        // A location is set only when an x child exists, and y is then read whether or not it is
        // present.
        if (XmlUtils.findChild(windowElement, "x") != null) {
          int x = XmlUtils.getChildInt(windowElement, "x");
          int y = XmlUtils.getChildInt(windowElement, "y");
          out[i].setLocation(new Point(x,y));
        }
        // A window element always sets the size, even when width or height is absent, using what
        // getChildInt returns for a missing child.
        int w = XmlUtils.getChildInt(windowElement, "width");
        int h = XmlUtils.getChildInt(windowElement, "height");
        out[i].setSize(new Dimension(w,h));
      }
    }
    return out;
  }
  
  /**
   * Leaves the flag untouched for a null value; otherwise "show" in any case sets it and every
   * other value, such as "yes", clears it.
   */
  public static void applyShowFlag(SceneSettings settings, int flagIndex, String value) {
    if (value == null) {
      return;
    }
    settings.applyFlag(flagIndex, value.equalsIgnoreCase("show"));
  }
  
  
}
