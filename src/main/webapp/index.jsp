<%@ page contentType="text/html" %>
<%@ taglib prefix="album" uri="/WEB-INF/album.tld" %>
<html>
<body>
<%-- the folder named by ?dir=, or this page's own folder when there is none --%>
<album:imagesGrid dir='<%= request.getParameter("dir") %>'/>
</body>
</html>
