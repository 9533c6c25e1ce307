-- Example data for the fulfiller jobs in README.md. Load it with H2's RunScript (see README);
-- it creates the tables first and can be loaded again to start over.
RUNSCRIPT FROM 'src/main/webapp/WEB-INF/schema.sql';
DELETE FROM OrderItemStatus WHERE OrderItemID LIKE 'I100%';
DELETE FROM OrderItems WHERE OrderID LIKE '100%';
DELETE FROM Orders WHERE OrderID LIKE '100%';
DELETE FROM AlbumPages WHERE AlbumID IN ('A120', 'A300', 'A400');
DELETE FROM PrintPages WHERE RefID IN ('A120', 'A300', 'A400');
MERGE INTO PrintProducts KEY (ProductID) VALUES
 (120, 'TELVEFEN', 'ALBUM', 'BOOK120', 'JPG', 8.5, 11.0, 30),
 (200, 'CLUBPH', 'PRINT', 'Print,4x6,PN4X6,Glossy', 'JPG', 6.0, 4.0, 30),
 (300, 'ONESRC', 'ALBUM', 'ONEBOOK', 'JPG', 11.0, 8.5, 30),
 (400, 'RECLCT', 'ALBUM', 'RECBOOK', 'JPG', 11.0, 8.5, 30);
MERGE INTO Partners KEY (PartnerCode) VALUES ('DEMO', 'Demo partner');
MERGE INTO PartnerProperties KEY (PartnerCode, Name) VALUES ('DEMO', 'RECLCTPartnerId', 'P100'), ('DEMO', 'RECLCTOrderType', 'STANDARD');
MERGE INTO Users KEY (UserID) VALUES (1, 'DEMO', 'u1');
MERGE INTO ImageSiteUsers KEY (PartnerUserID) VALUES ('u1', 'ann@sample.example', 'Ann', 'Lee', '12 Main St', '', 'Austin', 'TX', '78701');
MERGE INTO Albums KEY (AlbumID) VALUES
 ('A120', '1', 120, 0, 0, 0, 'Black', 'Cloth', 'Summer%20trip'),
 ('A300', '1', 300, 0, 0, 0, 'Red', 'Cloth', 'Lake book'),
 ('A400', '1', 400, 0, 0, 1, 'Blue', 'Leather', 'Family');
INSERT INTO PrintPages (PrintPageID, RefID, PageNum, LayoutXML) VALUES
 ('P120-1', 'A120', 1, '<PrintPage Width="640" Height="480"><Background>bg/640x480_plain.jpg</Background><Frame Type="Image" Left="40" Top="40" Right="600" Bottom="420" Dx="10" Dy="10">pictures/photo1.jpg</Frame><Frame Type="Text" Left="40" Top="430" Right="600" Bottom="470">Page 1</Frame></PrintPage>'),
 ('P120-2', 'A120', 2, '<PrintPage Width="640" Height="480"><Background>bg/640x480_plain.jpg</Background><Frame Type="Image" Left="40" Top="40" Right="600" Bottom="420" Dx="10" Dy="10">pictures/photo2.jpg</Frame><Frame Type="Text" Left="40" Top="430" Right="600" Bottom="470">Page 2</Frame></PrintPage>'),
 ('P120-3', 'A120', 3, '<PrintPage Width="640" Height="480"><Background>bg/640x480_plain.jpg</Background><Frame Type="Image" Left="40" Top="40" Right="600" Bottom="420" Dx="10" Dy="10">pictures/photo3.jpg</Frame><Frame Type="Text" Left="40" Top="430" Right="600" Bottom="470">Page 3</Frame></PrintPage>'),
 ('P120-4', 'A120', 4, '<PrintPage Width="640" Height="480"><Background>bg/640x480_plain.jpg</Background><Frame Type="Image" Left="40" Top="40" Right="600" Bottom="420" Dx="10" Dy="10">pictures/photo4.jpg</Frame><Frame Type="Text" Left="40" Top="430" Right="600" Bottom="470">Page 4</Frame></PrintPage>'),
 ('P120-5', 'A120', 5, '<PrintPage Width="640" Height="480"><Background>bg/640x480_plain.jpg</Background><Frame Type="Image" Left="40" Top="40" Right="600" Bottom="420" Dx="10" Dy="10">pictures/photo5.jpg</Frame><Frame Type="Text" Left="40" Top="430" Right="600" Bottom="470">Page 5</Frame></PrintPage>'),
 ('P120-6', 'A120', 6, '<PrintPage Width="640" Height="480"><Background>bg/640x480_plain.jpg</Background><Frame Type="Image" Left="40" Top="40" Right="600" Bottom="420" Dx="10" Dy="10">pictures/photo6.jpg</Frame><Frame Type="Text" Left="40" Top="430" Right="600" Bottom="470">Page 6</Frame></PrintPage>'),
 ('P300-1', 'A300', 1, '<PrintPage Width="640" Height="480"><Background>bg/640x480_plain.jpg</Background><Frame Type="Image" Left="40" Top="40" Right="600" Bottom="420" Dx="10" Dy="10">pictures/photo1.jpg</Frame><Frame Type="Text" Left="40" Top="430" Right="600" Bottom="470">Page 1</Frame></PrintPage>'),
 ('P300-2', 'A300', 2, '<PrintPage Width="640" Height="480"><Background>bg/640x480_plain.jpg</Background><Frame Type="Image" Left="40" Top="40" Right="600" Bottom="420" Dx="10" Dy="10">pictures/photo2.jpg</Frame><Frame Type="Text" Left="40" Top="430" Right="600" Bottom="470">Page 2</Frame></PrintPage>'),
 ('P300-3', 'A300', 3, '<PrintPage Width="640" Height="480"><Background>bg/640x480_plain.jpg</Background><Frame Type="Image" Left="40" Top="40" Right="600" Bottom="420" Dx="10" Dy="10">pictures/photo3.jpg</Frame><Frame Type="Text" Left="40" Top="430" Right="600" Bottom="470">Page 3</Frame></PrintPage>'),
 ('P400-1', 'A400', 1, '<PrintPage Width="640" Height="480"><Background>bg/640x480_plain.jpg</Background><Frame Type="Image" Left="40" Top="40" Right="600" Bottom="420" Dx="10" Dy="10">pictures/photo1.jpg</Frame><Frame Type="Text" Left="40" Top="430" Right="600" Bottom="470">Page 1</Frame></PrintPage>'),
 ('P400-2', 'A400', 2, '<PrintPage Width="640" Height="480"><Background>bg/640x480_plain.jpg</Background><Frame Type="Image" Left="40" Top="40" Right="600" Bottom="420" Dx="10" Dy="10">pictures/photo2.jpg</Frame><Frame Type="Text" Left="40" Top="430" Right="600" Bottom="470">Page 2</Frame></PrintPage>'),
 ('P400-3', 'A400', 3, '<PrintPage Width="640" Height="480"><Background>bg/640x480_plain.jpg</Background><Frame Type="Image" Left="40" Top="40" Right="600" Bottom="420" Dx="10" Dy="10">pictures/photo3.jpg</Frame><Frame Type="Text" Left="40" Top="430" Right="600" Bottom="470">Page 3</Frame></PrintPage>');
INSERT INTO AlbumPages (AlbumID, PageNum, PrintPageID) VALUES
 ('A120', 1, 'P120-1'),
 ('A120', 2, 'P120-2'),
 ('A120', 3, 'P120-3'),
 ('A120', 4, 'P120-4'),
 ('A120', 5, 'P120-5'),
 ('A120', 6, 'P120-6'),
 ('A300', 1, 'P300-1'),
 ('A300', 2, 'P300-2'),
 ('A300', 3, 'P300-3'),
 ('A400', 1, 'P400-1'),
 ('A400', 2, 'P400-2'),
 ('A400', 3, 'P400-3');
INSERT INTO Orders (OrderID, Status, PartnerOrderId, Comments, Partner, EmailAddress, PhoneNumber, ShipToFirstName, ShipToMiddleName, ShipToLastName, ShipToCompany, ShipToAddress1, ShipToAddress2, ShipToCity, ShipToState, ShipToZip, ShipToCountry, ShippingMethod, ShippingCost100, ShippingWeight) VALUES
 ('1001', 40, 'PO-1001', '', 'DEMO', 'ann@sample.example', '512-555-0100', 'Ann', 'B', 'Lee', '', '12 Main St', '', 'Austin', 'TX', '78701', 'USA', 'STD', 795, 24),
 ('1002', 40, 'PO-1002', '', 'DEMO', 'ann@sample.example', '512-555-0100', 'Ann', 'B', 'Lee', '', '12 Main St', '', 'Austin', 'TX', '78701', 'USA', 'STD', 795, 24),
 ('1003', 40, 'PO-1003', '', 'DEMO', 'ann@sample.example', '512-555-0100', 'Ann', 'B', 'Lee', '', '12 Main St', '', 'Austin', 'TX', '78701', 'USA', 'STD', 795, 24),
 ('1004', 40, 'PO-1004', '', 'DEMO', 'ann@sample.example', '512-555-0100', 'Ann', 'B', 'Lee', '', '12 Main St', '', 'Austin', 'TX', '78701', 'USA', 'STD', 795, 24),
 ('1005', 40, 'PO-1005', '', 'DEMO', 'ann@sample.example', '512-555-0100', 'Ann', 'B', 'Lee', '', '12 Main St', '', 'Austin', 'TX', '78701', 'USA', 'STD', 795, 24);
INSERT INTO OrderItems (OrderItemID, OrderID, ProductID, Quantity, AlbumId, PrintPageId) VALUES
 ('I1001-1', '1001', 200, 2, NULL, 'cp1'),
 ('I1001-2', '1001', 200, 1, NULL, 'cp2'),
 ('I1002-1', '1002', 300, 1, 'A300', NULL),
 ('I1003-1', '1003', 120, 1, 'A120', NULL),
 ('I1004-1', '1004', 400, 1, 'A400', NULL),
 ('I1005-1', '1005', 120, 1, 'A120', NULL),
 ('I1005-2', '1005', 200, 3, NULL, 'cp1');
